package org.talend.cbp.client.model;

/**
 * Context object grouping the parameters needed to send a metric.
 */
public record MetricContext(
  String managedMetricsUrl,
  String authHeader,
  boolean enableCBP,
  boolean isManaged,
  boolean isUndeployed,
  CBPMetric cbpMetric
) {
}
