/*
 * Lifecycle phases of a deployment: starting, stopping and stopped.
 */
package org.talend.cbp.logging;

public enum DeploymentAction {
    STARTING, STOPPING, STOPPED;

}
