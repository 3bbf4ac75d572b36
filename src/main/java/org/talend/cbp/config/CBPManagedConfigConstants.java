/*
 * Holds the Configuration Admin PID and property names for the managed CBP configuration. The
 * Activator listens on this PID and reads metrics.interval from it to reschedule the metrics job.
 */
package org.talend.cbp.config;

public class CBPManagedConfigConstants {

    public static final String CBP_PID = "org.talend.cbp";

    public static final String CBP_PID_CBP0_AGENT_METRICS_URL = "baseUrl";

    public static final String CBP_PID_CBP1_AGENT_URL = "cbp1.agent.url";

    public static final String CBP_PID_METRICS_INTERVAL = "metrics.interval";

    public static final String CBP_PID_METRICS_TIMEOUT_CONNECT = "metrics.timeout.connect";

    public static final String CBP_PID_METRICS_TIMEOUT_READ = "metrics.timeout.read";

    /**
     * Private constructor to prevent instantiating.
     */
    private CBPManagedConfigConstants() {

    }

}
