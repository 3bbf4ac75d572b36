/*
 * Tracks deployments in a static cache keyed by job execution id and reports usage metrics and
 * authorization requests for them to either a managed or an unmanaged handler. Registration puts
 * properties in the cache, finalizeRegisterDeployment stamps the start time, authorize stores the
 * returned token, and sendCounter turns cumulative counters into deltas against the last values
 * that were sent. markUndeploying and markUndeployed record the stop, and entries leave the cache
 * when they are undeployed or after a successful send for an undeployed deployment. SOAP endpoint
 * registration and control bundle teardown take the same striped lock, keyed by the control
 * bundle's id.
 */
package org.talend.cbp.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.Striped;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.cbp.client.handlers.ManagedDeploymentHandler;
import org.talend.cbp.client.handlers.UnmanagedDeploymentHandler;
import org.talend.cbp.client.model.AuthRequest;
import org.talend.cbp.client.model.AuthResponse;
import org.talend.cbp.client.model.AuthStatus;
import org.talend.cbp.client.model.CBPMetric;
import org.talend.cbp.client.model.MetricContext;
import org.talend.cbp.client.model.SchedulingSource;
import org.talend.cbp.common.CBPHelper;
import org.talend.cbp.common.DataReadTrackerSafeAPI;
import org.talend.cbp.common.ExecutionStatus;
import org.talend.cbp.common.JobType;
import org.talend.cbp.internal.GracePeriodManager;
import org.talend.cbp.logging.DeploymentAction;
import org.talend.cbp.logging.DeploymentLogging;
import org.talend.cbp.model.CBPException;
import org.talend.cbp.model.DeploymentProperties;
import org.talend.cbp.model.SOAPControlBundleDeploymentProperties;
import org.talend.cbp.model.SOAPEndpoint;
import org.talend.metrics.CBPAuthResponse;
import org.talend.metrics.DataReadTracker;
import org.talend.metrics.ICBPClient;
import org.talend.metrics.MetricIdentifier;

public class CBPClient implements ICBPClient {

  private static final Logger log = LoggerFactory.getLogger(CBPClient.class);

  // Striped locks keyed by the control bundle jobExecutionId, guarding SOAP endpoint deployment registration
  private static final Striped<Lock> SOAP_DEPLOYMENT_JOB_EXECUTION_ID_LOCKS = Striped.lock(64);

  // String: deploymentProperties.jobExecutionId -> DeploymentProperties as value
  private static final Map<String, DeploymentProperties> DEPLOYMENTS_CACHE = new ConcurrentHashMap<>();

  /**
   * Shared by sendCounter and authorize to turn metric and request objects into JSON bodies.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();
  private final ManagedDeploymentHandler managedDeploymentHandler;
  private final UnmanagedDeploymentHandler unmanagedDeploymentHandler;

  public CBPClient(ManagedDeploymentHandler managedDeploymentHandler,
      UnmanagedDeploymentHandler unmanagedDeploymentHandler) {
    this.managedDeploymentHandler = managedDeploymentHandler;
    this.unmanagedDeploymentHandler = unmanagedDeploymentHandler;
  }

  /**
   * Returns the live values view of the concurrent map, so iterating it sees entries added or
   * removed by other threads while the loop runs.
   */
  public static Collection<DeploymentProperties> getDeploymentsCacheValues() {
    return DEPLOYMENTS_CACHE.values();
  }

  public static Optional<DeploymentProperties> getDeploymentProperties(String jobExecutionId) {
    // Map.get returning null becomes an empty Optional through map, so an unknown id and a null id
    // give the same result.
    return jobExecutionId == null ? Optional.empty() : Optional.of(jobExecutionId).map(DEPLOYMENTS_CACHE::get);
  }

  /**
   * Builds a MetricContext for the deployment, serializes its metric and hands it to the managed
   * or unmanaged handler, then lets finalizeSendCounter update or clear the cache entry. A
   * serialization failure returns false without sending.
   */
  @Override
  public boolean sendCounter(
      String executionId,
      String jobExecutionId,
      long inputBytes, OptionalLong eventCountOpt
  ) {

    if ("none".equals(executionId) && "none".equals(jobExecutionId)) {
      // dummy call, nothing to report
      return true;
    }

    if (jobExecutionId == null) {
      // deployments without a job execution id are not tracked
      return true;
    }

    // May be null when the deployment was never registered or has already been removed;
    // resolveMetricContext then falls back to managed reporting with no token.
    DeploymentProperties deploymentProps = DEPLOYMENTS_CACHE.get(jobExecutionId);

    // An absent event count is reported as 0, which also makes its delta 0 minus the last sent
    // count.
    MetricContext context = resolveMetricContext(executionId, jobExecutionId, deploymentProps, inputBytes,
        eventCountOpt.orElse(0));
    String jsonInputString;
    try {
      jsonInputString = objectMapper.writeValueAsString(context.cbpMetric());
    } catch (Exception e) {
      // Only deployments with CBP enabled log the failure, so untracked or disabled deployments
      // fail silently.
      if (deploymentProps != null && deploymentProps.isEnableCBP()) {
        log.error("Error while serializing metrics for the deployment with execution Id {}", executionId, e);
      }
      return false;
    }

    String authHeader = context.authHeader();
    boolean sent;
    // A managed send counts as failed when no managed handler was supplied.
    if (context.isManaged()) {
      sent = managedDeploymentHandler != null
          && managedDeploymentHandler.sendDeploymentCounter(context.managedMetricsUrl(), executionId, jsonInputString, authHeader);
    } else {
      // With CBP disabled the unmanaged handler is never called and the send is treated as
      // successful.
      sent = !context.enableCBP()
          || unmanagedDeploymentHandler.sendDeploymentCounter(executionId, jsonInputString, authHeader);
    }

    return finalizeSendCounter(jobExecutionId, deploymentProps, context, sent);
  }

  /**
   * Chooses the metrics URL and token from the cache state. No properties gives the cbp0 URL, no
   * token, managed and not enabled. Once authorization is checked, a managed deployment uses the
   * cbp1 URL with the stored token. Before that, the cbp0 URL is used only when the deployment is
   * managed and CBP is disabled, otherwise the URL is null.
   */
  @VisibleForTesting
  MetricContext resolveMetricContext(String executionId, String jobExecutionId, DeploymentProperties deploymentProps,
      long inputBytes, long eventCount) {
    String managedMetricsUrl;
    String authHeader;
    boolean enableCBP;
    boolean isManaged;
    boolean isUndeployed;
    if (deploymentProps == null) {
      managedMetricsUrl = getManagedMetricsUrl(ManagedDeploymentHandler::getCbp0AgentMetricsUrl);
      authHeader = null;
      enableCBP = false;
      isManaged = true;
      isUndeployed = false;
    } else {
      enableCBP = deploymentProps.isEnableCBP();
      isManaged = deploymentProps.isManaged();
      isUndeployed = deploymentProps.isUndeployed();
      if (deploymentProps.isAuthorizationChecked()) {
        managedMetricsUrl = isManaged
            ? getManagedMetricsUrl(ManagedDeploymentHandler::getCbp1AgentMetricsUrl)
            : null;
        authHeader = deploymentProps.getAuthorizationToken();
      } else {
        managedMetricsUrl = !enableCBP && isManaged
            ? getManagedMetricsUrl(ManagedDeploymentHandler::getCbp0AgentMetricsUrl)
            : null;
        authHeader = null;
      }
    }
    CBPMetric cbpMetric = getCBPMetric(executionId, jobExecutionId, deploymentProps, inputBytes, eventCount);
    return new MetricContext(managedMetricsUrl, authHeader, enableCBP, isManaged, isUndeployed, cbpMetric);
  }

  /**
   * Yields null instead of calling the mapper when no managed handler was supplied.
   */
  private String getManagedMetricsUrl(Function<ManagedDeploymentHandler, String> mapper) {
    return managedDeploymentHandler == null ? null : mapper.apply(managedDeploymentHandler);
  }

  /**
   * Without properties, only the ids and raw counters are reported. Otherwise deltas are taken
   * against the lastSent values kept on the properties.
   */
  @VisibleForTesting
  static CBPMetric getCBPMetric(String executionId, String jobExecutionId,
      DeploymentProperties deploymentProps, long inputBytes, long eventCount) {
    if (deploymentProps == null) {
      return new CBPMetric(executionId, jobExecutionId, inputBytes, eventCount);
    } else {
      SchedulingSource schedulingSource = deploymentProps.isManaged()
          ? SchedulingSource.MANAGED
          : SchedulingSource.UNMANAGED;
      // Example: 1500 bytes now and 1000 last sent gives a delta of 500.
      long deltaInputBytes = inputBytes - deploymentProps.getLastSentInputBytes();
      long deltaEventCount = eventCount - deploymentProps.getLastSentEventCount();
      OffsetDateTime startTime = getStartTimeStamp(deploymentProps);
      // A running deployment measures to the current clock. A stopped one measures to its end
      // time, so repeated sends after the stop report the same duration.
      long currentDurationMs = Optional.ofNullable(deploymentProps.getEndTimeStamp())
          .map(end -> end.toInstant().toEpochMilli())
          .orElse(System.currentTimeMillis());
      // Example: start at 10000 ms, no end, clock at 25000 ms gives 15000 ms. With 5000 ms last
      // sent, the delta is 10000 ms. A missing start time leaves both durations null.
      Long durationMs = Optional.ofNullable(startTime)
          .map(start -> currentDurationMs - start.toInstant().toEpochMilli())
          .orElse(null);
      Long deltaDurationMs = Optional.ofNullable(durationMs)
          .map(d -> d - deploymentProps.getLastSentDurationMs())
          .orElse(null);
      return new CBPMetric(deploymentProps.isRootJob(),
          deploymentProps.getJobType(), deploymentProps.getStudioBuildId(), executionId, jobExecutionId,
          deploymentProps.getTechnicalStudioVersion(), deploymentProps.getMarketingStudioVersion(),
          deploymentProps.getStudioBuildDateTime(), schedulingSource,
          startTime, deploymentProps.getEndTimeStamp(), deploymentProps.getExecutionStatus(),
          inputBytes, deltaInputBytes, eventCount, deltaEventCount, durationMs, deltaDurationMs);
    }
  }

  /**
   * Example: a start of 12:05 and an end of 12:00 returns 12:00, so the duration computed from it
   * is 0 and not negative.
   */
  @VisibleForTesting
  static OffsetDateTime getStartTimeStamp(DeploymentProperties deploymentProps) {
    OffsetDateTime startTimeStamp = deploymentProps.getStartTimeStamp();
    if (null != startTimeStamp) {
      OffsetDateTime endTimeStamp = deploymentProps.getEndTimeStamp();
      if (null != endTimeStamp && startTimeStamp.isAfter(endTimeStamp)) {
        //prevent an ending status to have its start > end
        return endTimeStamp;
      }
    }
    return startTimeStamp;
  }

  // Updates lastSent* only on successful send, since the next send computes deltas against
  // the cached values and will then include this call's data too.
  @VisibleForTesting
  static boolean finalizeSendCounter(String jobExecutionId, DeploymentProperties deploymentProps,
      MetricContext context, boolean sent) {
    // Unregistered deployments have nothing to update, so the handler's result is passed through.
    if (deploymentProps == null) {
      return sent;
    } else if (sent) {
      // An undeployed deployment is dropped after its last successful send, so later sends for
      // this id see no properties.
      if (context.isUndeployed()) {
        clearCache(jobExecutionId);
        return true;
      }
      // The same condition under which sendCounter actually called a handler; a disabled unmanaged
      // send skipped the handler, so its counters are not recorded as sent.
      if (context.enableCBP() || context.isManaged()) {
        CBPMetric cbpMetric = context.cbpMetric();
        deploymentProps.setLastSentInputBytes(cbpMetric.getInputBytes());
        deploymentProps.setLastSentEventCount(cbpMetric.getEventCount());
        Optional.ofNullable(cbpMetric.getDurationMs())
            .ifPresent(deploymentProps::setLastSentDurationMs);
      }
    }
    return false;
  }

  /**
   * Removing an id that is not cached does nothing.
   */
  @VisibleForTesting
  static void clearCache(String jobExecutionId) {
    DEPLOYMENTS_CACHE.remove(jobExecutionId);
  }

  // Deprecated method
  @Override
  @Deprecated
  public CBPAuthResponse authorize(String executionId, String studioBuildId, String customTag, String jobExecutionId,
      Boolean isRootJob, String jobType, boolean isManaged, Long todoRemoveFromAPI) {
    return null;
  }

  /**
   * Serializes an AuthRequest and sends it through the handler chosen by isManaged. That handler
   * is called without a null check, so it must have been supplied. A serialization failure returns
   * an ERROR response with a CBPException and leaves the cache untouched.
   */
  public AuthResponse authorize(DeploymentProperties deploymentProps) {
    String executionId = deploymentProps.getExecutionId();
    String jobExecutionId = deploymentProps.getJobExecutionId();
    boolean isManaged = deploymentProps.isManaged();
    long bundleId = deploymentProps.getBundleId();
    String jsonInputString;
    try {
      SchedulingSource schedulingSource = isManaged
          ? SchedulingSource.MANAGED
          : SchedulingSource.UNMANAGED;
      AuthRequest request = new AuthRequest(deploymentProps.isRootJob(), deploymentProps.getStudioBuildId(),
          executionId, jobExecutionId, schedulingSource);
      jsonInputString = objectMapper.writeValueAsString(request);
    } catch (Exception e) {
      return AuthResponse.builder()
          .status(AuthStatus.ERROR)
          .exception(new CBPException("Failed to prepare request body", e))
          .build();
    }
    AuthResponse response;
    if (isManaged) {
      response = managedDeploymentHandler.authorizeDeployment(executionId, bundleId, jsonInputString);
    } else {
      response = unmanagedDeploymentHandler.authorizeDeployment(executionId, bundleId, jsonInputString);
    }

    // The token is stored on the cached properties even when it is null. This only happens if the
    // id is still cached when the response arrives.
    DEPLOYMENTS_CACHE.computeIfPresent(jobExecutionId, (key, props) -> {
      props.setAuthorizationToken(response.getAuthorizationToken());
      // Marking authorization as checked switches resolveMetricContext to the cbp1 URL and the
      // stored token, so this is skipped while the response asks for a later retry.
      if (!CBPHelper.shouldRetryLater(response, props.isManaged())) {
        props.setAuthorizationChecked(true);
      }
      return props;
    });
    return response;
  }

  /**
   * Returns true only for the caller whose properties were actually inserted. An id already cached
   * returns false before anything is marked outdated.
   */
  public static boolean registerDeployment(String jobExecutionId, DeploymentProperties deploymentProps) {
    DeploymentProperties existing = DEPLOYMENTS_CACHE.get(jobExecutionId);
    if (existing != null) {
      return false;
    }
    // Runs before the new properties are inserted, so only earlier deployments of the same bundle
    // are flagged.
    markCurrentDeploymentsAsOutdated(deploymentProps.getBundleId());
    // The flag is set inside computeIfAbsent, so when two threads race past the get check, only
    // the one whose lambda runs logs STARTING and returns true.
    AtomicBoolean registered = new AtomicBoolean(false);
    DEPLOYMENTS_CACHE.computeIfAbsent(jobExecutionId, key -> {
      registered.set(true);
      DeploymentLogging.logDeploymentInfo(deploymentProps.isEnableCBP(), deploymentProps.isRootJob(),
          deploymentProps.getStudioBuildId(), deploymentProps.getExecutionId(),
          deploymentProps.isManaged(),
          DeploymentAction.STARTING);
      return deploymentProps;
    });
    return registered.get();
  }

  /**
   * Skips deployments that are already outdated, stopped or undeployed, so a deployment is flagged
   * only once.
   */
  @VisibleForTesting
  static void markCurrentDeploymentsAsOutdated(long bundleId) {
    // mark currently running deployments of the same bundle as outdated
    for (DeploymentProperties deploymentProps : CBPClient.getDeploymentsCacheValues()) {
      if (!deploymentProps.isOutdated() && !deploymentProps.isStoppedEventReceived()
          && !deploymentProps.isUndeployed() && deploymentProps.getBundleId() == bundleId) {
        deploymentProps.setOutdated(true);
      }
    }
  }

  /**
   * Does nothing for an id that is not cached. Because the start time is set only once, repeated
   * calls do not restart the duration.
   */
  public static void finalizeRegisterDeployment(String jobExecutionId) {
    DEPLOYMENTS_CACHE.computeIfPresent(jobExecutionId, (key, deploymentProperties) -> {
      // set startTimeStamp only if it's not set yet
      if (deploymentProperties.getStartTimeStamp() == null
          // do not change CBP start stamp for endpoint that is not allowed to run
          && deploymentProperties.isAllowedToRun()) {
        // The start time set here is what getCBPMetric measures durations from.
        deploymentProperties.setStartTimeStamp(OffsetDateTime.now());
        // SOAP control bundle deployments are not tracked by the data read tracker
        if (!(deploymentProperties instanceof SOAPControlBundleDeploymentProperties)) {
          DataReadTrackerSafeAPI.setExecutionId(deploymentProperties.getExecutionId(), jobExecutionId, false);
          // harvest previous OnGoing metrics
          DataReadTrackerSafeAPI.add(0L);
          DataReadTrackerSafeAPI.reset();
        }
      }
      return deploymentProperties;
    });
  }

  /**
   * Returns the endpoint's own job execution id, or "none" when the control bundle or the assigned
   * endpoint is not found and CBP is disabled. With CBP enabled, either lookup failure throws
   * IllegalStateException.
   */
  public static String registerSOAPEndpointDeployment(
      boolean enableCBP, JobType jobType, String studioBuildId, String finalExecutionId,
      String controlBundleJobExecutionId, String technicalStudioVersion,
      String marketingStudioVersion, String studioBuildDateTime,
      String endpointBundleSymbolicName, long endpointBundleId
  ) {

    // Every call for the same control bundle id synchronizes on the same stripe object, and
    // markUndeployed for that bundle uses the same one. Unrelated ids may share one of the 64
    // stripes.
    synchronized (SOAP_DEPLOYMENT_JOB_EXECUTION_ID_LOCKS.get(controlBundleJobExecutionId)) {
      Optional<SOAPControlBundleDeploymentProperties> controlBundleDeploymentPropsOpt =
          getDeploymentProperties(controlBundleJobExecutionId)
              .filter(SOAPControlBundleDeploymentProperties.class::isInstance)
              .map(SOAPControlBundleDeploymentProperties.class::cast);
      // A cached entry that is not SOAP control bundle properties is handled the same as no entry.
      if (controlBundleDeploymentPropsOpt.isEmpty()) {
        if (enableCBP) {
          throw new IllegalStateException("Control bundle is Down!");
        }
        return "none";
      }
      SOAPControlBundleDeploymentProperties controlBundleDeploymentProps = controlBundleDeploymentPropsOpt.get();
      SOAPEndpoint assignedEndpoint = controlBundleDeploymentProps.getAssignedEndpoint(
          endpointBundleSymbolicName, endpointBundleId);
      if (assignedEndpoint == null) {
        if (enableCBP) {
          throw new IllegalStateException(
              "Assigned endpoint not found for the endpoint bundle with symbolic name %s and id %s".formatted(
                  endpointBundleSymbolicName, endpointBundleId));
        }
        return "none";
      }

      String endpointJobExecutionId = assignedEndpoint.getAssignedJobExecutionId();
      // Order matters: register, authorize through the provider, mark this endpoint finalized,
      // check the others, and only then stamp the start time. The start time is therefore set only
      // if authorization left the deployment allowed to run.
      if (!assignedEndpoint.isAuthorizationFinalized()) {
        // create and register endpoint deployment
        DeploymentProperties endpointDeploymentProps = new DeploymentProperties(
            enableCBP, false, jobType.getValue(), studioBuildId, finalExecutionId, endpointJobExecutionId,
            technicalStudioVersion, marketingStudioVersion,
            studioBuildDateTime, assignedEndpoint.isManaged(), endpointBundleSymbolicName, endpointBundleId
        );

        // The boolean result is ignored, so an id that is already cached keeps its existing
        // properties, while authorization still runs with the new ones.
        registerDeployment(endpointJobExecutionId, endpointDeploymentProps);
        CBPClientProvider.execute(client -> CBPHelper.checkStartingDeploymentAuthorization(client, endpointDeploymentProps));
        assignedEndpoint.setAuthorizationFinalized(endpointBundleSymbolicName, endpointBundleId);

        // once all the endpoints finalized their authorization, the grace period enforce tasks are cleaned up
        boolean allEndpointsFinalizedAuth = controlBundleDeploymentProps.getEndpoints().stream()
            .allMatch(SOAPEndpoint::isAuthorizationFinalized);
        // Grace period tasks are cleaned up only when this call finalizes the last pending
        // endpoint.
        if (allEndpointsFinalizedAuth) {
          controlBundleDeploymentProps.setAllEndpointsAuthorizationFinalized(true);
          GracePeriodManager.cleanupGracePeriodEnforceTasks(controlBundleDeploymentProps.getJobExecutionId());
        }
        finalizeRegisterDeployment(endpointJobExecutionId);
      } else {
        // Authorization already finalized for this endpoint: skip re-registration and
        // clear the sealed counters of its jobExecutionId.
        Set<MetricIdentifier> toRemove = new HashSet<>();
        // Works on a copy of the tracker's sealed counters, collecting the identifiers whose job
        // id matches this endpoint before clearing them in a single call.
        DataReadTracker.getSealedCountersCopy().stream()
            .filter(MetricIdentifier.class::isInstance).map(MetricIdentifier.class::cast)
            .filter(mid -> Objects.equals(mid.getJobId(), endpointJobExecutionId))
            .forEach(toRemove::add);
        DataReadTracker.clearSealedCounters(toRemove);
      }
      return endpointJobExecutionId;
    }
  }

  /**
   * Returns the cached properties, or null when the id is not cached. Stopping is logged only on
   * the first call that turns allowedToRun off.
   */
  public static DeploymentProperties markUndeploying(String jobExecutionId) {
    return DEPLOYMENTS_CACHE.computeIfPresent(
        jobExecutionId,
        (key, props) -> {
          // report stopping only for a deployment still allowed to run
          if (props.isAllowedToRun()) {
            props.setAllowedToRun(false);
            DeploymentLogging.logDeploymentInfo(props.isEnableCBP(), props.isRootJob(),
                props.getStudioBuildId(), props.getExecutionId(),
                props.isManaged(),
                DeploymentAction.STOPPING);
          }
          return props;
        }
    );
  }

  /**
   * Stamps the end time and logs STOPPED only on the first call, since later calls find the end
   * time already set.
   */
  public static void markUndeployed(String jobExecutionId) {
    DEPLOYMENTS_CACHE.computeIfPresent(
        jobExecutionId,
        (key, props) -> {
          if (props.getEndTimeStamp() == null) {
            props.setEndTimeStamp(OffsetDateTime.now());
            // Whether the deployment was still allowed to run decides the status: success if it
            // was, failed once markUndeploying or authorization has turned it off.
            boolean allowedToRun = props.isAllowedToRun();
            ExecutionStatus executionStatus = allowedToRun
                ? ExecutionStatus.EXECUTION_SUCCESS
                : ExecutionStatus.EXECUTION_FAILED;
            DeploymentLogging.logDeploymentInfo(props.isEnableCBP(), props.isRootJob(),
                props.getStudioBuildId(), props.getExecutionId(),
                props.isManaged(),
                DeploymentAction.STOPPED, executionStatus);
            // a deployment that was never deployed is removed from the cache
            if (!props.isDeployed()) {
              // intended as deletion
              return null;
            } else {
              // control bundle deployments are removed from the cache as well
              if (props instanceof SOAPControlBundleDeploymentProperties) {
                return null;
              }
              // Deployed non-control-bundle entries stay cached with their final status, so a
              // later send can still report the end time and duration.
              props.setExecutionStatus(executionStatus);
            }
          }
          return props;
        }
    );
  }

  /**
   * Takes the same stripe as registerSOAPEndpointDeployment, so endpoint registration for this
   * control bundle cannot interleave with its teardown.
   */
  public static void markUndeployed(SOAPControlBundleDeploymentProperties controlBundleDeploymentProps) {
    String controlBundleJobExecutionId = controlBundleDeploymentProps.getJobExecutionId();
    synchronized (SOAP_DEPLOYMENT_JOB_EXECUTION_ID_LOCKS.get(controlBundleJobExecutionId)) {
      markUndeployed(controlBundleJobExecutionId);
      // Endpoints already marked destroyed are left as they are. The rest get the flag only if the
      // tracker still holds sealed counters for their job id.
      controlBundleDeploymentProps.getEndpoints().stream()
          .filter(Predicate.not(SOAPEndpoint::isBeanDestroyed))
          .forEach(endpoint -> endpoint.setBeanDestroyed(
              isBeanDestroyed(endpoint.getAssignedJobExecutionId())));
    }
  }

  /**
   * True when any sealed counter identifier in the tracker's copy carries this job id. Identifiers
   * of other types are ignored.
   */
  private static boolean isBeanDestroyed(String jobExecutionId) {
    return DataReadTracker.getSealedCountersCopy().stream()
        .filter(MetricIdentifier.class::isInstance).map(MetricIdentifier.class::cast)
        .anyMatch(mid -> Objects.equals(mid.getJobId(), jobExecutionId));
  }

  /**
   * Always returns false without checking anything.
   */
  @Override
  public boolean validateGracePeriod() { return false; }

  @Override
  public boolean isServiceShutdownInProgress() {
    return false;
  }

  @Override
  public void announceServiceShutdown() { }

  public ManagedDeploymentHandler getManagedDeploymentHandler() {
    return managedDeploymentHandler;
  }

  public UnmanagedDeploymentHandler getUnmanagedDeploymentHandler() {
    return unmanagedDeploymentHandler;
  }
}
