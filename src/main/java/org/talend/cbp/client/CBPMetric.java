/*
 * Builds a usage report of kind "cbp", version "1", batch 1. It is stamped with the local time of
 * construction and holds an input-byte volume plus, when one is given, an event count. Each
 * quantity is a name/volume pair kept in insertion order, so inputBytes always comes first.
 */
package org.talend.cbp.client;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CBPMetric {

    private static final String INPUT_BYTES = "inputBytes";

    private static final String EVENT_COUNT = "eventCount";

    public static class Metric {

        private final String name;

        private final long volume;

        public Metric(String name, long volume) {
            this.name = name;
            this.volume = volume;
        }

        public String getName() {
            return this.name;
        }

        public long getVolume() {
            return this.volume;
        }
    }

    /**
     * Must stay above timestamp, because field initializers run in textual order. The XXX pattern
     * writes the offset as +02:00, or as Z at UTC.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private final String type = "cbp";

    private final String typeVersion = "1";

    private final String executionId;

    private final int batchNumber = 1;

    /**
     * Fixed once, when the object is built.
     */
    private final String timestamp = sdf.format(new Date());

    private final String jobExecutionId;

    private final List<Metric> metrics = new ArrayList<>();

    /**
     * volume is unboxed, so a null volume throws NullPointerException. A null event leaves a
     * single metric.
     */
    public CBPMetric(String executionId, String jobId, Long volume, Long event) {
        this.metrics.add(new Metric(INPUT_BYTES, volume));
        if (event != null) {
            this.metrics.add(new Metric(EVENT_COUNT, event));
        }
        this.jobExecutionId = jobId;
        this.executionId = executionId;
    }

    public String getType() {
        return this.type;
    }

    public String getTypeVersion() {
        return this.typeVersion;
    }

    public String getExecutionId() {
        return this.executionId;
    }

    public int getBatchNumber() {
        return this.batchNumber;
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    public String getJobExecutionId() {
        return this.jobExecutionId;
    }

    /**
     * Returns the live list, so a caller's changes alter this report.
     */
    public List<Metric> getMetrics() {
        return this.metrics;
    }
}
