package org.talend.cbp.internal;

import com.google.common.annotations.VisibleForTesting;

import lombok.extern.slf4j.Slf4j;

import org.talend.cbp.client.CBPClient;
import org.talend.cbp.client.CBPClientProvider;
import org.talend.cbp.common.CBPHelper;
import org.talend.cbp.common.DataReadTrackerSafeAPI;
import org.talend.cbp.model.DeploymentProperties;

/**
 * Scheduled by Activator at the metrics interval. It also sends once more when the bundle stops.
 */
@Slf4j
public class CBPJob implements Runnable, ILifecycleComponent {

    private static final Object METRICS_EVENT_LOCK = new Object();

    @Override
    public void run() {
        sendMetrics();
    }

    @VisibleForTesting
    static void sendMetrics() {
        // sendMetrics can be called asynchronously and concurrency might occur
        // we must not allow concurrency between these two calls
        synchronized (METRICS_EVENT_LOCK) {
            renewAuthorizations();

            CBPClientProvider.execute(client -> {
                // A null client means no CBP config has been applied yet. The counter is left for
                // a later run.
                if (client == null) {
                    log.trace("CBPClient is not initialized yet, skipping sending metrics");
                    return;
                }
                DataReadTrackerSafeAPI.sendCounter(client);
            });
        }
    }

    /**
     * Loop on running deployments that are tracked and renew their related authorization on CBP system. For this, we iterate on the
     * client cache.
     */
    @VisibleForTesting
    static void renewAuthorizations() {
        // Only deployments with CBP enabled that are currently deployed are renewed. Each one gets
        // its own client call.
        CBPClient.getDeploymentsCacheValues().stream().filter(DeploymentProperties::isEnableCBP)
                .filter(DeploymentProperties::isDeployed)
                .forEach(deploymentProps -> CBPClientProvider.execute(client -> {
                    String executionId = deploymentProps.getExecutionId();

                    if (client == null) {
                        log.debug("CBPClient is not initialized, skipping the renew authorization for the bundle Id {} from the deployment with execution Id {}",
                                deploymentProps.getBundleId(), executionId);
                        return;
                    }

                    CBPHelper.checkStartedDeploymentAuthorization(client, deploymentProps);
                }));
    }

    @Override
    public void onBundleStart() {
        // NOP
    }

    @Override
    public void onBundleStop() {
        // Flushes counters still pending when the scheduler is gone.
        sendMetrics();
    }

}
