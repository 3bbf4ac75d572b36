/*
 * Gives static entry points that each forward one call to DataReadTracker and swallow any failure.
 * Callers keep running even when the tracker class is absent from the classpath. Failures show up
 * only as trace-level log lines that carry the stack trace.
 */
package org.talend.cbp.internal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.metrics.DataReadTracker;
import org.talend.metrics.ICBPClient;

/**
 * Wraps calls to DataReadTracker so that any failure, including a missing tracker class, is only logged.
 */
public class DataReadTrackerSafeAPI {

    private static final Logger LOG = LoggerFactory.getLogger(DataReadTrackerSafeAPI.class);

    /**
     * Private, so the class is used only through its static methods.
     */
    private DataReadTrackerSafeAPI() {
        // not used
    }

    public static void setExecutionId(String executionId, String jobExecutionId, boolean reclaimCounter) {
        try {
            DataReadTracker.setExecutionId(executionId, jobExecutionId, reclaimCounter);
        } catch (Exception | NoClassDefFoundError e) {
            LOG.trace("Failed to set execution id", e);
        }
    }

    public static void add(long value) {
        try {
            DataReadTracker.add(value);
        } catch (Exception | NoClassDefFoundError e) {
            LOG.trace("Failed to add data volume", e);
        }
    }

    public static void incrementEventCounter() {
        try {
            DataReadTracker.incrementEventCounter();
        } catch (Exception | NoClassDefFoundError e) {
            LOG.trace("Failed to increment event counter", e);
        }
    }

    /**
     * client is passed straight through, and any failure inside the send is logged rather than
     * reported.
     */
    public static void sendCounter(ICBPClient client) {
        try {
            DataReadTracker.sendCounter(client);
        } catch (Exception | NoClassDefFoundError e) {
            LOG.trace("Failed to send counter", e);
        }
    }

    public static void reset() {
        try {
            DataReadTracker.reset();
        } catch (Exception | NoClassDefFoundError e) {
            LOG.trace("Failed to reset", e);
        }
    }
}
