package org.talend.cbp.internal;

import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.cbp.client.CBPClient;
import org.talend.cbp.client.CBPClientProvider;
import org.talend.cbp.model.DeploymentProperties;
import org.talend.cbp.model.SOAPControlBundleDeploymentProperties;
import org.talend.cbp.model.SOAPEndpoint;
import org.talend.metrics.DataReadTracker;
import org.talend.metrics.MetricIdentifier;

public class DeploymentBundleListener implements BundleListener {

    private static final Logger log = LoggerFactory.getLogger(DeploymentBundleListener.class);

    @Override
    public void bundleChanged(BundleEvent bundleEvent) {
        // Any bundle stop rescans every sealed counter, not only those of the stopped bundle;
        // other event types are ignored.
        if (bundleEvent.getType() != BundleEvent.STOPPED) {
            return;
        }
        processDestroyedDeploymentBeans();
    }

    /**
     * Handles the stop event of the deployments of the sealed counters that have not received one yet
     * (non-root deployments first, then root deployments) and clears the sealed counters of those
     * that end up undeployed.
     */
    public static void processDestroyedDeploymentBeans() {
        try {
            Set<MetricIdentifier> toRemove = new HashSet<>();
            Map<MetricIdentifier, DeploymentProperties> midToRootDeploymentProps = new HashMap<>();
            Map<MetricIdentifier, DeploymentProperties> midToNonRootDeploymentProps = new HashMap<>();
            // Sealed entries that are not MetricIdentifier instances are skipped, and deployments
            // that already received their stop event are never handled twice.
            DataReadTracker.getSealedCountersCopy().stream()
                    .filter(MetricIdentifier.class::isInstance)
                    .map(MetricIdentifier.class::cast)
                    // if the CBP client throws a runtime exception, fail the entire
                    // deployment beans clean up
                    .forEach(mid -> CBPClient.getDeploymentProperties(mid.getJobId())
                            .filter(Predicate.not(DeploymentProperties::isStoppedEventReceived))
                            .ifPresent(props -> {
                                if (props.isRootJob()) {
                                    midToRootDeploymentProps.put(mid, props);
                                } else {
                                    midToNonRootDeploymentProps.put(mid, props);
                                }
                            }));

            // Non-root deployments go first so their stopped flag is set before the root handlers,
            // which only undeploy non-root deployments whose stop event was received.
            midToNonRootDeploymentProps
                    .forEach((mid, props) -> processBundleStopEvent(toRemove, mid, props));

            midToRootDeploymentProps
                    .forEach((mid, props) -> processBundleStopEvent(toRemove, mid, props));

            // Counters whose deployment did not end up undeployed stay sealed.
            DataReadTracker.clearSealedCounters(toRemove);
        } catch (Throwable t) {
            // Any failure skips the clearing entirely and is only traced, so nothing propagates
            // back to the framework's listener dispatch.
            log.trace("Failed to process destroyed deployment beans", t);
        }
    }

    private static void processBundleStopEvent(Set<MetricIdentifier> toRemove, MetricIdentifier mid,
            DeploymentProperties deploymentProps) {
        // A failure here only affects this deployment; its counter is not removed and the
        // remaining deployments are still processed.
        try {
            // ensure we do not process the bundle stop event while the deployment
            // has not finished to be registered
            waitForRegistrationToBeFinalized(deploymentProps);

            handleStoppedEvent(deploymentProps);
            /*
             * if the deployment has been undeployed and is either not deployed or a SOAP-Control bundle,
             * its sealed counter can be removed
             */
            if ((!deploymentProps.isDeployed()
                    || deploymentProps instanceof SOAPControlBundleDeploymentProperties)
                    && deploymentProps.isUndeployed()) {
                toRemove.add(mid);
            }
        } catch (Exception e) {
            // With CBP disabled the failure is dropped without any log.
            if (deploymentProps.isEnableCBP()) {
                log.error("Error while handling bundle stop event for the deployment with execution Id {} and job execution id {}", deploymentProps.getExecutionId(), deploymentProps.getJobExecutionId(), e);
            }
        }
    }

    @VisibleForTesting
    static void waitForRegistrationToBeFinalized(DeploymentProperties deploymentProps) {
        try {
            int timeout = CBPClientProvider.getClientTimeoutInSeconds();
            // just wait twice the cbp service client timeout
            long finalTimeout = timeout * 2L;

            if (!deploymentProps.awaitRegistrationFinalized(finalTimeout,
                    TimeUnit.SECONDS)) {
                final String message = String.format(
                        "Registration was not finalized within the timeout of %s seconds for deployment with execution id %s",
                        finalTimeout,
                        deploymentProps.getExecutionId());
                // The stopped flag is not set yet, so a later STOPPED event retries this
                // deployment.
                throw new IllegalStateException(message);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, since the caller catches the wrapper
            // as an ordinary Exception.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /**
     * Marks the stop event as received and undeploys the deployment according to its kind.
     *
     * @param deploymentProps non-null
     */
    private static void handleStoppedEvent(@NonNull DeploymentProperties deploymentProps) {
        // Set before undeploying so cache scans by the root and SOAP handlers see this deployment
        // as stopped, even if a later step throws.
        deploymentProps.setStoppedEventReceived(true);

        // we ensure that the grace period scheduled task is cleaned up
        GracePeriodManager.cleanupGracePeriodEnforceTasks(deploymentProps.getJobExecutionId());

        if (deploymentProps.isRootJob()) {
            if (deploymentProps instanceof SOAPControlBundleDeploymentProperties) {
                handleSOAPControlBundleStoppedEvent((SOAPControlBundleDeploymentProperties) deploymentProps);
            } else {
                handleRootJobStoppedEvent(deploymentProps);
            }
        } else {
            handleNonRootJobStoppedEvent(deploymentProps);
        }
    }

    /**
     * Mark undeployed the SOAP-Control bundle.
     * Also, mark undeployed the non-root deployments that
     * <li> are not already undeployed
     * <li> have received a stopped event
     * <li> have an endpoint assigned by this SOAP-Control bundle whose bean is destroyed
     *
     * @param controlBundleDeploymentProperties non-null
     */
    private static void handleSOAPControlBundleStoppedEvent(
            SOAPControlBundleDeploymentProperties controlBundleDeploymentProperties) {
        CBPClient.markUndeployed(controlBundleDeploymentProperties);
        CBPClient.getDeploymentsCacheValues().stream()
                .filter(Predicate.not(DeploymentProperties::isRootJob))
                .filter(Predicate.not(DeploymentProperties::isUndeployed))
                .filter(DeploymentProperties::isStoppedEventReceived)
                .map(props -> new Object() {
                    final DeploymentProperties deploymentProperties = props;
                    final SOAPEndpoint assignedEndpoint =
                            controlBundleDeploymentProperties.getAssignedEndpoint(props.getBundleSymbolicName(), props.getBundleId());
                })
                .filter(o -> o.assignedEndpoint != null && o.assignedEndpoint.isBeanDestroyed())
                .map(o -> o.deploymentProperties.getJobExecutionId())
                .forEach(CBPClient::markUndeployed);
    }

    private static void handleRootJobStoppedEvent(DeploymentProperties deploymentProps) {
        CBPClient.markUndeployed(deploymentProps.getJobExecutionId());

        // Keeps one deployment per bundle symbolic name; without the merge function duplicate
        // names would make toMap throw. E.g. bundle ids 12 and 15 under one name: only 12 is
        // undeployed here.
        Collection<DeploymentProperties> nonRootDeployments = CBPClient.getDeploymentsCacheValues()
                .stream()
                .filter(Predicate.not(DeploymentProperties::isRootJob))
                .filter(Predicate.not(DeploymentProperties::isUndeployed))
                .filter(DeploymentProperties::isStoppedEventReceived)
                .filter(props -> props.getExecutionId().equals(deploymentProps.getExecutionId()))
                .collect(Collectors.toMap(DeploymentProperties::getBundleSymbolicName, Function.identity(), DeploymentBundleListener::getOldest))
                .values();

        // we also need to mark undeployed the non-root bundles that are not already undeployed,
        // have received the stop event and belong to the same execution as the one just undeployed
        // (one per bundle symbolic name)
        nonRootDeployments.forEach(props -> CBPClient.markUndeployed(props.getJobExecutionId()));
    }

    /**
     * Picks the oldest of two deployment properties sharing the same bundle symbolic name.
     *
     * @return the one with the lowest bundle Id if they differ. If equal, the outdated one if any, otherwise the first one.
     */
    @VisibleForTesting
    static DeploymentProperties getOldest(DeploymentProperties p1, DeploymentProperties p2) {
        // Lower bundle id wins, e.g. ids 7 and 9 give the one with id 7.
        if (p1.getBundleId() < p2.getBundleId()) {
            return p1;
        } else if (p1.getBundleId() > p2.getBundleId()) {
            return p2;
        } else if (p1.isOutdated()) {
            return p1;
        } else if (p2.isOutdated()) {
            return p2;
        } else {
            // Same id and neither outdated: the first argument is kept; when both are outdated the
            // first is kept too.
            return p1;
        }
    }

    /**
     * Anticipate that another bundle root job is still using this non-root deployment so delegate its undeploy to that
     * root job bundle or else, mark undeployed this non-root deployment.
     *
     * @param deploymentProps non-null
     */
    private static void handleNonRootJobStoppedEvent(DeploymentProperties deploymentProps) {
        String jobExecutionId = deploymentProps.getJobExecutionId();

        // first let's check root job deployments that are not undeployed
        List<DeploymentProperties> rootJobs = CBPClient.getDeploymentsCacheValues().stream()
                .filter(DeploymentProperties::isRootJob)
                .filter(Predicate.not(DeploymentProperties::isUndeployed))
                .filter(props -> props.getExecutionId()
                        .equals(deploymentProps.getExecutionId()))
                .toList();
        // No live root job of this execution can still use it, so it is undeployed at once.
        if (rootJobs.isEmpty()) {
            CBPClient.markUndeployed(jobExecutionId);
            return;
        }

        // keep only the SOAP control bundle root jobs
        List<SOAPControlBundleDeploymentProperties> soapRootJobs = rootJobs.stream()
                .filter(SOAPControlBundleDeploymentProperties.class::isInstance)
                .map(SOAPControlBundleDeploymentProperties.class::cast)
                .toList();
        // A live non-SOAP root job of the same execution undeploys this deployment on its own stop
        // event, since the stopped flag is now set.
        if (soapRootJobs.isEmpty()) {
            return;
        }

        // check if the SOAP control bundle has reassigned its SOAP endpoint
        // thus is not targeting anymore our non-root job deployment
        boolean isSOAPControlBundleUndeployed = soapRootJobs.stream()
                .noneMatch(props -> props.isAssignedJobExecutionId(jobExecutionId));
        // Left deployed while any live SOAP root job still has this job execution id assigned;
        // that bundle's stop event handles it instead.
        if (isSOAPControlBundleUndeployed) {
            CBPClient.markUndeployed(jobExecutionId);
        }
    }
}
