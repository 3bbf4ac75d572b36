package org.talend.cbp.client;

/**
 * Carries metrics context.
 *
 * @param managedMetricsUrl The metrics URL used for managed jobs.
 * @param authHeader The authorization header.
 * @param enableCBP Whether CBP is enabled.
 * @param isManaged Whether the job is managed.
 * @param isUndeployed Whether CBP is being undeployed.
 * @param cbpMetric The CBP metric.
 */
public record MetricContext(String managedMetricsUrl,
                            String authHeader,
                            boolean enableCBP,
                            boolean isManaged,
                            boolean isUndeployed,
                            CBPMetric cbpMetric) {}
