/*
 * Authorizes job and SOAP-service deployments against a CBP agent and stops those the agent
 * rejects. For a job, the caller's class loader is resolved to its OSGi bundle, an execution id is
 * derived, and a DeploymentProperties is registered with CBPClient. When registration returns
 * true, the STARTING check runs through CBPClientProvider.execute before the registration is
 * finalized. Each check first confirms that the client has a usable managed or unmanaged handler.
 * authorizeDeployment then either registers a grace-period task or asks the static
 * gracePeriodManager to stop the deployment. That manager is shared by all deployments and must be
 * supplied through setGracePeriodManager before a check can reach a stop path.
 */
package org.talend.cbp.common;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.cbp.client.CBPClient;
import org.talend.cbp.client.CBPClientProvider;
import org.talend.cbp.client.handlers.ManagedDeploymentHandler;
import org.talend.cbp.client.handlers.UnmanagedDeploymentHandler;
import org.talend.cbp.client.model.AuthResponse;
import org.talend.cbp.client.model.AuthStatus;
import org.talend.cbp.config.CBPUnmanagedConfigConstants;
import org.talend.cbp.internal.GracePeriodManager;
import org.talend.cbp.logging.DeploymentAction;
import org.talend.cbp.logging.DeploymentAuthAction;
import org.talend.cbp.logging.DeploymentLogging;
import org.talend.cbp.model.AuthCheck;
import org.talend.cbp.model.CBPException;
import org.talend.cbp.model.DeploymentProperties;
import org.talend.cbp.model.SOAPControlBundleDeploymentProperties;
import org.talend.cbp.model.SOAPEndpoint;

/**
 * Holds only static members; the private constructor further down keeps it from being
 * instantiated.
 */
public class CBPHelper {

    private static final Logger log = LoggerFactory.getLogger(CBPHelper.class);

    /**
     * The process id is read once at class load and combined with a bundle id in toExecutionId.
     * The same bundle in the same process therefore always yields the same generated execution id.
     */
    private static final long PID = ProcessHandle.current().pid();
    /**
     * This manager is shared by every deployment handled here and is replaced only through
     * setGracePeriodManager. Stop requests from both the STARTING and RUNNING checks go through
     * it.
     */
    private static GracePeriodManager gracePeriodManager;

    /**
     * A deployment counts as managed when an original execution id is supplied; null, empty or
     * whitespace-only ids mean unmanaged.
     */
    public static boolean isManaged(String originalExecutionId) {
        return StringUtils.isNotBlank(originalExecutionId);
    }

    /* ============== Job AUTHORIZATION ============== */

    public static String checkAuthorization(boolean enableCBP, boolean isRootJob, JobType jobType, String studioBuildId,
            boolean allowFallbackToHttp, String originalExecutionId, String jobExecutionId, boolean isManaged,
            String technicalStudioVersion, String marketingStudioVersion, String studioBuildDateTime, Class<?> classFromBundle, ClassLoader bundleClassLoader) {

        // This throws a RuntimeException, after logging a STARTING entry, when the loader belongs
        // to no bundle or only to the system bundle.
        Bundle bundle = getBundle(enableCBP, isRootJob, studioBuildId, isManaged, originalExecutionId, bundleClassLoader);

        // Root jobs get their id here: the original id when managed, or one generated from the
        // bundle id when unmanaged. Child jobs keep the original id as passed.
        String executionId = getExecutionId(isRootJob, originalExecutionId, isManaged, bundle.getBundleId());

        DeploymentProperties deploymentProps = new DeploymentProperties(enableCBP, isRootJob, jobType.getValue(),
                studioBuildId, executionId, jobExecutionId, technicalStudioVersion, marketingStudioVersion,
                studioBuildDateTime, isManaged, bundle.getSymbolicName(), bundle.getBundleId());

        // When registration returns false, the authorization and finalize steps are skipped, but
        // the derived execution id is still returned to the caller.
        if (CBPClient.registerDeployment(jobExecutionId, deploymentProps)) {
            // Check the starting authorization with the CBP client
            CBPClientProvider.execute(cbpClient -> {
                checkStartingDeploymentAuthorization(cbpClient, deploymentProps);
            });

            // Finalization is called only after execute has returned from the starting check.
            CBPClient.finalizeRegisterDeployment(jobExecutionId);

            // Only data-service jobs forward their execution id to the data read tracker.
            if (JobType.DATA_SERVICE == jobType) {
                // Pass the executionId on to the data read tracker
                DataReadTrackerSafeAPI.setExecutionId(executionId, jobExecutionId, false);
            }
        }

        return executionId;
    }

    /* ============== SOAP SERVICE AUTHORIZATION ============== */

    public static String checkSOAPServiceAuthorization(boolean enableCBP, String originalExecutionId, String controlBundleJobExecutionId,
            boolean isManaged, List<SOAPEndpoint> endpoints, String controlBundleSymbolicName, long controlBundleId) {

        // The control bundle is always handled as a root job
        boolean isRootJob = true;

        // Because isRootJob is fixed to true, a managed control bundle reuses originalExecutionId.
        // An unmanaged one gets an id generated from controlBundleId.
        String executionId = getExecutionId(isRootJob, originalExecutionId, isManaged, controlBundleId);

        SOAPControlBundleDeploymentProperties soapDeploymentProps = new SOAPControlBundleDeploymentProperties(
                enableCBP,
                isRootJob,
                executionId,
                controlBundleJobExecutionId,
                isManaged,
                endpoints,
                controlBundleSymbolicName,
                controlBundleId);

        // This follows the same register, check and finalize order as checkAuthorization, without
        // the data read tracker step.
        if (CBPClient.registerDeployment(controlBundleJobExecutionId, soapDeploymentProps)) {
            // Check the starting authorization with the CBP client
            CBPClientProvider.execute(cbpClient -> {
                checkStartingDeploymentAuthorization(cbpClient, soapDeploymentProps);
            });

            CBPClient.finalizeRegisterDeployment(controlBundleJobExecutionId);
        }

        return executionId;
    }

    /**
     * This overload resolves the endpoint bundle from the current thread's context class loader.
     */
    public static String finalizeSOAPServiceAuthorization(boolean enableCBP, boolean isRootJob, JobType jobType, String studioBuildId,
            boolean allowFallbackToHttp, String finalExecutionId, String controlBundleJobExecutionId, boolean isManaged,
            String technicalStudioVersion, String marketingStudioVersion, String studioBuildDateTime) {

        // The context class loader must belong to a non-system bundle, otherwise getBundle throws.
        Bundle bundle = getBundle(enableCBP, isRootJob, studioBuildId, isManaged, finalExecutionId, Thread.currentThread().getContextClassLoader());

        return finalizeSOAPServiceAuthorization(enableCBP, isRootJob, jobType, studioBuildId, allowFallbackToHttp, finalExecutionId,
                controlBundleJobExecutionId, isManaged, technicalStudioVersion, marketingStudioVersion, studioBuildDateTime,
                bundle.getSymbolicName(), bundle.getBundleId());
    }

    /**
     * This overload resolves the endpoint bundle from the class loader passed by the caller.
     */
    public static String finalizeSOAPServiceAuthorization(boolean enableCBP, boolean isRootJob, JobType jobType, String studioBuildId,
            boolean allowFallbackToHttp, String finalExecutionId, String controlBundleJobExecutionId, boolean isManaged,
            String technicalStudioVersion, String marketingStudioVersion, String studioBuildDateTime, Class<?> classFromBundle, ClassLoader bundleClassLoader) {

        Bundle bundle = getBundle(enableCBP, isRootJob, studioBuildId, isManaged, finalExecutionId, bundleClassLoader);

        return finalizeSOAPServiceAuthorization(enableCBP, isRootJob, jobType, studioBuildId, allowFallbackToHttp, finalExecutionId,
                controlBundleJobExecutionId, isManaged, technicalStudioVersion, marketingStudioVersion, studioBuildDateTime,
                bundle.getSymbolicName(), bundle.getBundleId());
    }

    private static String finalizeSOAPServiceAuthorization(boolean enableCBP, boolean isRootJob, JobType jobType, String studioBuildId,
            boolean allowFallbackToHttp, String finalExecutionId, String controlBundleJobExecutionId, boolean isManaged,
            String technicalStudioVersion, String marketingStudioVersion, String studioBuildDateTime,
            String endpointBundleSymbolicName, long endpointBundleId) {

        // With CBP disabled and both ids equal to the literal "none", nothing is registered and
        // "none" is returned as the execution id.
        if (!enableCBP && "none".equals(finalExecutionId) && "none".equals(controlBundleJobExecutionId)) {
            return "none";
        }

        // In every other case, registration and the returned execution id are delegated to
        // CBPClient.
        return CBPClient.registerSOAPEndpointDeployment(enableCBP, jobType, studioBuildId, finalExecutionId, controlBundleJobExecutionId,
                technicalStudioVersion, marketingStudioVersion, studioBuildDateTime, endpointBundleSymbolicName, endpointBundleId);
    }

    /* ============== Common functions ============== */

    private static Bundle getBundle(boolean enableCBP, boolean isRootJob, String studioBuildId, boolean isManaged,
            String originalExecutionId, ClassLoader bundleClassLoader) {
        // FrameworkUtil returns an Optional bundle. The filter drops the system bundle (id 0), so
        // only a regular installed bundle is accepted.
        return FrameworkUtil.getBundle(bundleClassLoader)
                .filter(b -> b.getBundleId() > Constants.SYSTEM_BUNDLE_ID)
                .orElseThrow(() -> {
                    // The STARTING deployment info is logged before the exception is built, so the
                    // failure is recorded together with the deployment's identifiers.
                    DeploymentLogging.logDeploymentInfo(enableCBP, isRootJob, studioBuildId,
                            originalExecutionId, isManaged, DeploymentAction.STARTING);
                    return new RuntimeException("Cannot get bundle from classloader");
                });
    }

    /**
     * For non-root jobs the original id is returned untouched, even if it is null, whatever the
     * managed flag says.
     */
    @VisibleForTesting
    static String getExecutionId(boolean isRootJob, String originalExecutionId, boolean isManaged, long bundleId) {
        String executionId = originalExecutionId;
        if (isRootJob) {
            if (isManaged) {
                // For managed command lines, the original executionId should exist
                executionId = originalExecutionId;
            } else {
                // For unmanaged command lines, the original executionId is missing
                // So we generate a starting executionId
                String generatedExecutionId = toExecutionId(bundleId);
                // For example, a root unmanaged job in bundle 42 of process 1234 gets the UUID
                // named from "1234/42".
                executionId = generatedExecutionId;
                log.debug("Unmanaged deployment detected, generated executionId {} ...", generatedExecutionId);
            }
        }
        return executionId;
    }

    @VisibleForTesting
    public static String toExecutionId(long bundleId) {
        // nameUUIDFromBytes builds a deterministic type-3 (MD5) UUID from the text "PID/bundleId".
        // For example, PID 1234 and bundle 42 hash the bytes of "1234/42". Repeated calls with the
        // same bundle give the same id.
        return UUID.nameUUIDFromBytes("%s/%s".formatted(PID, bundleId).getBytes()).toString();
    }

    /* ============== Auth common flow ============== */

    /**
     * Checks the deployment authorization for the STARTING phase.
     */
    public static void checkStartingDeploymentAuthorization(CBPClient client, DeploymentProperties deploymentProps) {
        // Step1 - Skip if CBP is disabled
        if (!deploymentProps.isEnableCBP()) {
            // With CBP disabled there is no availability check, no authorization and no stop.
            return;
        }

        // Step2 - Check the availability of the authentication strategy
        boolean isManaged = deploymentProps.isManaged();
        DeploymentAuthAction action = DeploymentAuthAction.START;
        // A failed availability check leads to a stop only for unmanaged deployments; managed ones
        // carry on without authorizing.
        AuthCheck clientAvailable = isCBPAuthAvailable(client, deploymentProps.getExecutionId(), isManaged, deploymentProps.getBundleId(), action);
        if (clientAvailable.isSuccess()) {
            // Step3 - Authorize and start
            authorizeDeployment(client, deploymentProps, action);
        } else if (!isManaged) {
            // Explicitly stop the deployment when the authentication strategy fails and the deployment is unmanaged
            gracePeriodManager.stopDeployment(deploymentProps.getJobExecutionId(), new CBPException(clientAvailable));
        }
        // For managed deployment, we continue with the deployment
    }

    /**
     * Checks the deployment authorization for the RUNNING phase.
     */
    public static void checkStartedDeploymentAuthorization(CBPClient client, DeploymentProperties deploymentProps) {
        // Step1 - Check the availability of the authentication strategy
        DeploymentAuthAction action = !deploymentProps.isUndeployed() ? DeploymentAuthAction.CONTINUE_RUNNING : DeploymentAuthAction.CLEAR_ITSELF_FROM_CACHES;
        // An undeployed deployment is checked under CLEAR_ITSELF_FROM_CACHES instead of
        // CONTINUE_RUNNING. A failed availability check here is only logged and never stops the
        // running deployment.
        AuthCheck clientAvailable = isCBPAuthAvailable(client, deploymentProps.getExecutionId(), deploymentProps.isManaged(), deploymentProps.getBundleId(), action);
        if (clientAvailable.isSuccess()) {
            // Step2 - Authorize
            authorizeDeployment(client, deploymentProps, action);
        } else {
            // Since the deployment is already RUNNING, just log out the error
            DeploymentLogging.logDeploymentFailedAuth(action, clientAvailable);
        }
    }

    /**
     * Checks the availability of CBP auth client for this auth phase in the whole deployment flow.
     */
    @VisibleForTesting
    static AuthCheck isCBPAuthAvailable(CBPClient cbpClient, String executionId, boolean isManaged, long bundleId, DeploymentAuthAction action) {
        // In managed cases, a CBP1 agent auth URL is required
        if (isManaged) {
            // The handler is fetched only when a client exists, so a null client is reported as a
            // failure rather than dereferenced.
            ManagedDeploymentHandler managedHandler = cbpClient == null ? null : cbpClient.getManagedDeploymentHandler();
            if (cbpClient == null || managedHandler == null || StringUtils.isBlank(managedHandler.getCbp1AgentAuthUrl())) {
                // A managed deployment without a non-blank CBP1 agent auth URL fails with the
                // generic FAILURE check, which carries no message.
                return AuthCheck.FAILURE;
            }
        } else {
            // In unmanaged cases, the agent config must be loaded and contain at least one auth URL
            UnmanagedDeploymentHandler unmanagedHandler = cbpClient == null ? null : cbpClient.getUnmanagedDeploymentHandler();
            if (cbpClient == null || unmanagedHandler == null) {
                String exceptionMessage = "CBP agent config file set via the environment variable %s failed to load".formatted(CBPUnmanagedConfigConstants.CBP_FILE_ENV_VARIABLE);
                // Unmanaged failures record the managed flag as false along with the execution id,
                // bundle id and action, so later logging can identify the deployment.
                return AuthCheck.failure(exceptionMessage, executionId, false, bundleId, action);
            }
            if (unmanagedHandler.getAuthUrls().isEmpty()) {
                // The message embeds the environment variable's current value, which is formatted
                // as "null" if the variable is unset.
                String exceptionMessage = "CBP agent config file %s has no valid agents configured for unmanaged deployments".formatted(System.getenv(CBPUnmanagedConfigConstants.CBP_FILE_ENV_VARIABLE));
                return AuthCheck.failure(exceptionMessage, executionId, false, bundleId, action);
            }
        }
        // Success here only means that a suitable handler exists; the agent itself is asked in
        // authorizeDeployment.
        return AuthCheck.SUCCESS;
    }

    /**
     * Check the authorization status for the deployment properties under the specified auth phase.
     */
    @VisibleForTesting
    static void authorizeDeployment(CBPClient cbpClient, DeploymentProperties deploymentProps, DeploymentAuthAction action) {
        String executionId = deploymentProps.getExecutionId();
        String jobExecutionId = deploymentProps.getJobExecutionId();
        boolean isManaged = deploymentProps.isManaged();
        long bundleId = deploymentProps.getBundleId();
        // This flag is read before authorize is called, so it reflects whether a check had already
        // happened before this one.
        boolean wasAuthChecked = deploymentProps.isAuthorizationChecked();

        // Step1 - Authorize
        AuthResponse response = cbpClient.authorize(deploymentProps);
        // An UNAUTHORIZED answer stops the deployment at once, in any phase, whether managed or
        // not.
        if (isUnauthorized(response)) {
            // Explicitly deny the deployment
            gracePeriodManager.stopDeployment(jobExecutionId,
                    new CBPException("Explicitly unauthorized by the CBP agent"));
            return;
        }

        // Step2 - Report invalid auth responses
        AuthCheck authorized = isAuthorized(response, executionId, deploymentProps.isManaged(), bundleId, action);
        if (authorized.isSuccess()) {
            // Registers the grace period enforcement task
            GracePeriodManager.registerGracePeriodEnforceTask(response.getGracePeriod(), executionId, jobExecutionId, bundleId);
            return;
        }

        // A stop is attempted only on the first check and while the token in the response matches
        // the deployment's token. Objects.equals treats two null tokens as matching.
        if (!wasAuthChecked && Objects.equals(deploymentProps.getAuthorizationToken(), response.getAuthorizationToken())) {
            // Retry later if the agent is unreachable for a managed deployment
            if (shouldRetryLater(response, isManaged)) {
                // A managed deployment whose agent is UNREACHABLE is neither stopped nor logged
                // here, so a later check can decide.
                return;
            }
            // Stop the deployment
            CBPException cause = response.getException() == null ? new CBPException(authorized) : response.getException();
            gracePeriodManager.stopDeployment(jobExecutionId, cause);
        } else {
            // Already checked or the token changed, only log out the failure
            DeploymentLogging.logDeploymentFailedAuth(action, authorized);
        }
    }

    @VisibleForTesting
    static boolean isUnauthorized(@NonNull AuthResponse response) {
        // Lombok's @NonNull adds a check that throws NullPointerException for a null response.
        // Only the UNAUTHORIZED status counts here.
        return response.getStatus() == AuthStatus.UNAUTHORIZED;
    }

    @VisibleForTesting
    static AuthCheck isAuthorized(@NonNull AuthResponse response, String executionId, boolean isManaged, long bundleId, DeploymentAuthAction action) {
        // AUTHORIZED alone is not enough: a grace period of 0 succeeds. A grace period of -1 or
        // null fails with a message such as "Invalid grace period -1 in the authorization
        // response".
        if (response.getStatus() == AuthStatus.AUTHORIZED) {
            Long gracePeriod = response.getGracePeriod();
            if (gracePeriod != null && gracePeriod >= 0) {
                return AuthCheck.SUCCESS;
            }
            // Invalid grace period from response received
            String message = "Invalid grace period %s in the authorization response".formatted(gracePeriod);
            return AuthCheck.failure(message, executionId, isManaged, bundleId, action);
        }
        // Other errors
        CBPException exception = response.getException();
        if (exception == null) {
            // A non-authorized response without an exception yields the generic FAILURE check,
            // which carries no message.
            return AuthCheck.FAILURE;
        }
        return AuthCheck.failure(exception.getMessage(), executionId, isManaged, bundleId, action);
    }

    /**
     * A retry is chosen only when the agent is UNREACHABLE and the deployment is managed; an
     * unmanaged deployment with the same response gets false.
     */
    public static boolean shouldRetryLater(@NonNull AuthResponse response, boolean isManaged) {
        // Retry later if unreachable and managed
        return response.getStatus() == AuthStatus.UNREACHABLE && isManaged;
    }

    private CBPHelper() {
    }

    /**
     * The new manager replaces the static one for all later checks in every deployment.
     */
    public static void setGracePeriodManager(GracePeriodManager gracePeriodManager) {
        CBPHelper.gracePeriodManager = gracePeriodManager;
    }

}
