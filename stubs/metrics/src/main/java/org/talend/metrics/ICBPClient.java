/*
 * Stand-in for the data-read tracking library: the client that counters are sent through.
 */
package org.talend.metrics;

import java.util.OptionalLong;

public interface ICBPClient {

    /**
     * @return true when the client is done with the counter, which is then forgotten
     */
    boolean sendCounter(String executionId, String jobId, long inputBytes, OptionalLong eventCount);

    @Deprecated
    CBPAuthResponse authorize(String executionId, String studioBuildId, String customTag, String jobExecutionId,
            Boolean isRootJob, String jobType, boolean isManaged, Long gracePeriod);

    boolean validateGracePeriod();

    boolean isServiceShutdownInProgress();

    void announceServiceShutdown();
}
