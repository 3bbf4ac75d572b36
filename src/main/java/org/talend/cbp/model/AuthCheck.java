/*
 * Holds the result of an authorization check: a success flag, a message for a thrown exception and
 * a longer message for logs.
 */
package org.talend.cbp.model;

import org.talend.cbp.logging.DeploymentAuthAction;

public record AuthCheck(boolean isSuccess, String exceptionMessage, String logMessage) {
    public static final AuthCheck SUCCESS = new AuthCheck(true, null, null);
    public static final AuthCheck FAILURE = new AuthCheck(false, null, null);

    public static AuthCheck failure(String exceptionMessage, String executionId, boolean isManaged, long bundleId,
            DeploymentAuthAction action) {
        String deploymentType = isManaged ? "managed" : "unmanaged";
        // Only the literal is formatted before it is appended. For example, bundle 42, managed,
        // START gives "<msg>. The bundle Id 42 from the managed deployment ... to start". A null
        // exception message yields a null log message.
        String logMessage = exceptionMessage == null ? null : exceptionMessage
                + ". The bundle Id %s from the %s deployment with execution Id %s cannot get authorization to %s"
                        .formatted(bundleId, deploymentType, executionId, action.value);
        return new AuthCheck(false, exceptionMessage, logMessage);
    }
}
