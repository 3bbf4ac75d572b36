package org.talend.cbp.logging;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.cbp.common.ExecutionStatus;
import org.talend.cbp.model.AuthCheck;

/**
 * Utility class for deployment log messages.
 */
public class DeploymentLogging {

    private static final Logger log = LoggerFactory.getLogger(DeploymentLogging.class);

    private DeploymentLogging() {
        // Utility constructor
    }

    public static void logDeploymentInfo(boolean enableCBP, boolean isRootJob, String studioBuildId, String executionId,
            boolean isManaged, DeploymentAction action) {
        // Without a status; the status is only printed for STOPPED actions.
        logDeploymentInfo(enableCBP, isRootJob, studioBuildId, executionId, isManaged, action, null);
    }

    /**
     * Logs the deployment action of a root job when CBP is enabled, with the execution status for stopped deployments.
     */
    public static void logDeploymentInfo(boolean enableCBP, boolean isRootJob, String studioBuildId, String executionId,
            boolean isManaged, DeploymentAction action, ExecutionStatus status) {

        // Nothing is logged when CBP is disabled or for non-root jobs.
        if (!enableCBP || !isRootJob) {
            return;
        }

        final String deploymentType = isManaged ? "Managed" : "Unmanaged";
        if (action == DeploymentAction.STOPPED) {
            // Status may be null here when the overload without status was used.
            log.info("{} deployment with execution Id {} is {} (artifact Id {}), execution status: {}", deploymentType, executionId, action,
                    studioBuildId, status);
        } else {
            log.info("{} deployment with execution Id {} is {} (artifact Id {})", deploymentType, executionId, action,
                    studioBuildId);
        }
    }

    /**
     * Log the failed authorization with a WARNING log level, unless the action is to clear the deployment
     * from the caches or the authorization check has no log message.
     *
     * @param action not null
     * @param authCheck not null
     */
    public static void logDeploymentFailedAuth(@NonNull DeploymentAuthAction action,
            @NonNull AuthCheck authCheck) {
        if (action == DeploymentAuthAction.CLEAR_ITSELF_FROM_CACHES) {
            // nothing is logged when the deployment only clears itself from the caches
            return;
        }
        // Checks without a log message are silent even though authorization failed.
        if (authCheck.logMessage() == null) {
            return;
        }

        log.warn(authCheck.logMessage());
    }
}
