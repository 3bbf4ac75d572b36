/*
 * Holds one deployment's fixed identity and its changing lifecycle state, which several threads
 * share. Identity fields are set once in the constructor. Volatile flags and timestamps are read
 * and written through generated accessors. A one-shot latch lets a waiting thread block until
 * registration ends, either when a start time stamp is set or when the deployment is refused.
 * Equality covers every field except the latch, so it changes as the state changes.
 */
package org.talend.cbp.model;

import java.time.OffsetDateTime;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.talend.cbp.common.ExecutionStatus;

@Getter
@Setter
@EqualsAndHashCode
public class DeploymentProperties {
    private final boolean enableCBP;
    private final boolean isRootJob;
    private final String jobType;
    private final String studioBuildId;
    private final String executionId;
    private final String jobExecutionId;
    private final String technicalStudioVersion;
    private final String marketingStudioVersion;
    private final String studioBuildDateTime;
    private final boolean isManaged;
    private final String bundleSymbolicName;
    private final long bundleId;

    // Released once the start time stamp is set or the deployment is not allowed to run
    @EqualsAndHashCode.Exclude
    private final CountDownLatch registrationFinalized = new CountDownLatch(1);

    private volatile boolean authorizationChecked = false;
    private volatile String authorizationToken = null;
    private volatile OffsetDateTime startTimeStamp = null;
    private volatile OffsetDateTime endTimeStamp = null;
    private volatile ExecutionStatus executionStatus = null;
    private volatile boolean outdated = false;
    private volatile boolean stoppedEventReceived = false;
    private volatile boolean isAllowedToRun = true;

    /**
     * These counters are plain fields, not volatile like the flags above.
     */
    private long lastSentInputBytes = 0;
    private long lastSentEventCount = 0;
    private long lastSentDurationMs = 0;

    public DeploymentProperties(boolean enableCBP, boolean isRootJob, String jobType, String studioBuildId,
            String executionId, String jobExecutionId, String technicalStudioVersion,
            String marketingStudioVersion, String studioBuildDateTime, boolean isManaged,
            String bundleSymbolicName, long bundleId) {
        this.enableCBP = enableCBP;
        this.isRootJob = isRootJob;
        this.jobType = jobType;
        this.studioBuildId = studioBuildId;
        this.executionId = executionId;
        this.jobExecutionId = jobExecutionId;
        this.technicalStudioVersion = technicalStudioVersion;
        this.marketingStudioVersion = marketingStudioVersion;
        this.studioBuildDateTime = studioBuildDateTime;
        this.isManaged = isManaged;
        this.bundleSymbolicName = bundleSymbolicName;
        this.bundleId = bundleId;
    }

    /**
     * Releases the latch whatever the value, even null, so waiters wake although isDeployed may
     * still be false.
     */
    public void setStartTimeStamp(OffsetDateTime startTimeStamp) {
        this.startTimeStamp = startTimeStamp;
        registrationFinalized.countDown();
    }

    /**
     * Allowing the deployment to run never releases the latch; only a refusal does, so a waiter is
     * not stuck when no start time stamp will come.
     */
    public void setAllowedToRun(boolean isAllowedToRun) {
        this.isAllowedToRun = isAllowedToRun;
        if (!isAllowedToRun) {
            registrationFinalized.countDown();
        }
    }

    public boolean isDeployed() {
        return startTimeStamp != null;
    }

    public boolean isUndeployed() {
        return endTimeStamp != null;
    }

    /**
     * Returns false if the timeout passes first and true once the latch is released.
     */
    public boolean awaitRegistrationFinalized(long timeout, TimeUnit unit) throws InterruptedException {
        return registrationFinalized.await(timeout, unit);
    }
}
