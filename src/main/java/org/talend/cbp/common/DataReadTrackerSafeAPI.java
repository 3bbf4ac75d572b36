package org.talend.cbp.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.metrics.DataReadTracker;
import org.talend.metrics.ICBPClient;

/**
 * This class is a safe wrapper of {@link org.talend.metrics.DataReadTracker} to prevent NoClassDefFoundError results when a route is run in a context
 * where this class will not be on the classpath.
 */
public class DataReadTrackerSafeAPI {

    /**
     * Every tracker call below swallows both exceptions and NoClassDefFoundError, logging them
     * only at trace level. Callers therefore never see tracker failures and cannot tell whether a
     * call took effect.
     */
    private static final Logger log = LoggerFactory.getLogger(DataReadTrackerSafeAPI.class);

    private DataReadTrackerSafeAPI() {
    }

    /**
     * reclaimData is passed through unchanged; the route processors pass true, and CBPHelper
     * passes false for data services.
     */
    public static void setExecutionId(String executionId, String jobId, boolean reclaimData) {
        try {
            // Set the identifier (execution ID, trigger name) for the current thread locally
            DataReadTracker.setExecutionId(executionId, jobId, reclaimData);
        } catch (Exception | NoClassDefFoundError e) {
            log.trace("Failed to set execution Id", e);
        }
    }

    public static void add(long dataVolume) {
        try {
            DataReadTracker.add(dataVolume);
        } catch (Exception | NoClassDefFoundError e) {
            log.trace("Failed to add data volume", e);
        }
    }

    public static void incrementEventCounter() {
        try {
            DataReadTracker.incrementEventCounter();
        } catch (Exception | NoClassDefFoundError e) {
            log.trace("Failed to increment event counter", e);
        }
    }

    public static void sendCounter(ICBPClient client) {
        try {
            DataReadTracker.sendCounter(client);
        } catch (Exception | NoClassDefFoundError e) {
            log.trace("Failed to send counter", e);
        }
    }

    public static void sealCounter() {
        try {
            DataReadTracker.sealCounter();
        } catch (Exception | NoClassDefFoundError e) {
            log.trace("Failed to seal counter", e);
        }
    }

    /**
     * The interceptor calls this after every wrapped processor so the thread-local identifier does
     * not leak into unrelated work on the same thread.
     */
    public static void reset() {
        try {
            DataReadTracker.reset();
        } catch (Exception | NoClassDefFoundError e) {
            log.trace("Failed to reset", e);
        }
    }
}
