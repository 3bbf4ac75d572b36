/*
 * Builds the JSON payload for one deployment's metric. The superclass receives the execution id,
 * the job execution id and the deltas since the last send. This class adds the deployment facts,
 * the running totals, and the runtime version, Java vendor and Java version, which are read when
 * the object is built. Start and end times become offset-formatted strings, and the scheduling
 * source becomes its value string. The four-argument constructor covers counters with no
 * deployment: it passes the totals as the deltas too and leaves every deployment field null.
 */
package org.talend.cbp.client.model;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import lombok.Getter;

import org.talend.cbp.common.ExecutionStatus;
import org.talend.cbp.runtime.RuntimeEnvironmentInfo;

/**
 * The metric of one deployment, with its totals, the deltas since the last send and the runtime
 * it runs in.
 */
@Getter
public class CBPMetric extends org.talend.cbp.client.CBPMetric {

    /**
     * Millisecond precision with an ISO offset; the XXX pattern prints Z for a zero offset and,
     * for example, +02:00 otherwise.
     */
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private final boolean isRootJob;
    private final String jobType;
    private final String studioBuildId;
    private final String technicalStudioVersion;
    private final String marketingStudioVersion;
    private final String studioBuildDateTime;
    private final String schedulingSource;
    private final String startTime;
    private final String endTime;
    private final ExecutionStatus executionStatus;
    private final long inputBytes;
    private final long deltaInputBytes;
    private final long eventCount;
    private final long deltaEventCount;
    /**
     * Boxed so that a metric without a deployment can carry null durations instead of zero.
     */
    private final Long durationMs;
    private final Long deltaDurationMs;
    /**
     * Field initializers run inside the constructor after super(), so these three values are
     * whatever RuntimeEnvironmentInfo holds at that moment; a later version config does not change
     * a metric already built.
     */
    private final String runtimeVersion = RuntimeEnvironmentInfo.getRuntimeVersion();
    private final String javaVendor = RuntimeEnvironmentInfo.getJavaVendor();
    private final String javaVersion = RuntimeEnvironmentInfo.getJavaVersion();

    /**
     * A counter without deployment: its totals are all there is to send.
     */
    public CBPMetric(String executionId, String jobExecutionId, long inputBytes, long eventCount) {
        // Example: new CBPMetric("e", "j", 10, 2) sends inputBytes 10 and deltaInputBytes 10,
        // eventCount 2 and deltaEventCount 2, with jobType, times and status all null.
        this(false, null, null, executionId, jobExecutionId, null, null, null, null, null, null, null,
                inputBytes, inputBytes, eventCount, eventCount, null, null);
    }

    /**
     * The metrics list carries the deltas.
     */
    public CBPMetric(boolean isRootJob, String jobType, String studioBuildId, String executionId,
            String jobExecutionId, String technicalStudioVersion, String marketingStudioVersion,
            String studioBuildDateTime, SchedulingSource schedulingSource, OffsetDateTime startTime,
            OffsetDateTime endTime, ExecutionStatus executionStatus, long inputBytes, long deltaInputBytes,
            long eventCount, long deltaEventCount, Long durationMs, Long deltaDurationMs) {
        // The superclass gets the deltas, not the totals, so its counters describe only what
        // changed since the previous send.
        super(executionId, jobExecutionId, deltaInputBytes, deltaEventCount);
        this.isRootJob = isRootJob;
        this.jobType = jobType;
        this.studioBuildId = studioBuildId;
        this.technicalStudioVersion = technicalStudioVersion;
        this.marketingStudioVersion = marketingStudioVersion;
        this.studioBuildDateTime = studioBuildDateTime;
        // A null source or time stays null rather than being formatted.
        this.schedulingSource = schedulingSource == null ? null : schedulingSource.value;
        this.startTime = startTime == null ? null : startTime.format(DATE_TIME_FORMAT);
        this.endTime = endTime == null ? null : endTime.format(DATE_TIME_FORMAT);
        this.executionStatus = executionStatus;
        this.inputBytes = inputBytes;
        this.deltaInputBytes = deltaInputBytes;
        this.eventCount = eventCount;
        this.deltaEventCount = deltaEventCount;
        this.durationMs = durationMs;
        this.deltaDurationMs = deltaDurationMs;
    }
}
