/*
 * Holds the environment variable that names an optional properties file, plus the keys read from
 * that file. The Activator loads the file at start and takes its metrics interval.
 */
package org.talend.cbp.config;

public class CBPUnmanagedConfigConstants {

    public static final String CBP_FILE_ENV_VARIABLE = "CBP_AGENT_CONFIG";

    public static final String CBP_FILE_METRICS_INTERVAL = "cbp.agent.metrics.interval";

    public static final String CBP_FILE_METRICS_TIMEOUT_CONNECT = "cbp.agent.metrics.timeout.connect";

    public static final String CBP_FILE_METRICS_TIMEOUT_READ = "cbp.agent.metrics.timeout.read";

    /**
     * Private constructor to prevent instantiating.
     */
    private CBPUnmanagedConfigConstants() {

    }

}
