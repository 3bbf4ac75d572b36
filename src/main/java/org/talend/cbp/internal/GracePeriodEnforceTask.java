/*
 * A delay-queue entry whose gracePeriod is a deadline in epoch seconds. getDelay subtracts the
 * current epoch second, so deadline 1000 at second 990 gives 10 seconds; entries sort by deadline.
 */
package org.talend.cbp.internal;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public record GracePeriodEnforceTask(long gracePeriod, String executionId, String jobExecutionId, long bundleId)
		implements Delayed {

	@Override
	public long getDelay(final TimeUnit unit) {
		final long delay = this.gracePeriod - TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
		return unit.convert(delay, TimeUnit.SECONDS);
	}

	@Override
	public int compareTo(final Delayed o) {
		return Long.compare(this.gracePeriod, ((GracePeriodEnforceTask) o).gracePeriod);
	}
}
