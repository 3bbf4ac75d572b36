/*
 * Stand-in for the data-read tracking library: the identifier of one counter.
 */
package org.talend.metrics;

import java.util.Objects;

public final class MetricIdentifier {

    private final String executionId;

    private final String jobId;

    public MetricIdentifier(String executionId, String jobId) {
        this.executionId = executionId;
        this.jobId = jobId;
    }

    public String getExecutionId() {
        return executionId;
    }

    public String getJobId() {
        return jobId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MetricIdentifier other && Objects.equals(executionId, other.executionId)
                && Objects.equals(jobId, other.jobId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(executionId, jobId);
    }
}
