/*
 * Enforces deployment grace periods through one static DelayQueue of deadlines, keyed by job
 * execution id and shared by every instance. Registration and cleanup for an id run under that
 * id's striped lock, so replacing a deadline cannot interleave with another call for the same id.
 * Once onBundleStart runs, a background thread takes each expired task and calls stopDeployment.
 * That method checks the deployment state and hands the actual OSGi bundle stop to a cached thread
 * pool. onBundleStop interrupts the thread, which then exits.
 */
package org.talend.cbp.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.Striped;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.function.Predicate;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.cbp.client.CBPClient;
import org.talend.cbp.model.CBPException;
import org.talend.cbp.model.DeploymentProperties;

public class GracePeriodManager implements ILifecycleComponent {

	private final static Logger log = LoggerFactory.getLogger(GracePeriodManager.class);

	/**
	 * Ids that hash to the same one of the 64 stripes share a lock, so unrelated ids can briefly
	 * wait on each other.
	 */
	private static final Striped<Lock> JOB_EXECUTION_ID_LOCKS = Striped.lock(64);

	private static final DelayQueue<GracePeriodEnforceTask> GRACE_PERIOD_ENFORCE_TASKS = new DelayQueue<>();

	/**
	 * Holds the ids of bundles whose stop is still pending, so that repeated stopDeployment calls
	 * for one bundle queue only one stop.
	 */
	private final Set<Long> bundleBeingStopped = ConcurrentHashMap.newKeySet();

	private final BundleContext bundleContext;

	/**
	 * Built here but started only in onBundleStart. A Thread can start only once, so starting
	 * again after onBundleStop throws IllegalThreadStateException.
	 */
	private final Thread gracePeriodEnforceThread = gracePeriodEnforceThread();

	private final ExecutorService killExecutor = Executors.newCachedThreadPool();

	public GracePeriodManager(final BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	@VisibleForTesting
	static GracePeriodEnforceTask getCurrentGracePeriodEnforceTask() {
		return GRACE_PERIOD_ENFORCE_TASKS.peek();
	}

	@VisibleForTesting
	static int getGracePeriodEnforceTasksSize() {
		return GRACE_PERIOD_ENFORCE_TASKS.size();
	}

	@VisibleForTesting
	static boolean isGracePeriodEnforceTasksRegistered(final String jobExecutionId) {
		return GRACE_PERIOD_ENFORCE_TASKS.stream()
				.anyMatch(gracePeriodEnforceTask -> gracePeriodEnforceTask.jobExecutionId().equals(jobExecutionId));
	}

	@Override
	public void onBundleStart() {
		this.gracePeriodEnforceThread.start();
	}

	@Override
	public void onBundleStop() {
		this.gracePeriodEnforceThread.interrupt();
	}

	private Thread gracePeriodEnforceThread() {
		final Runnable runnable = () -> {
			try {
				while (true) {
					log.debug("GracePeriodEnforceThread - waiting for next deployment bundle grace period to expire...");
					// Blocks until the head's delay reaches zero or below. An interrupt ends the
					// loop through the outer catch.
					final GracePeriodEnforceTask task = GRACE_PERIOD_ENFORCE_TASKS.take();
					try {
						stopDeployment(task.jobExecutionId(), new CBPException("Grace Period expired"));
					} catch (final CBPException e) {
						// A deployment not deployed yet hands the cause back once its stop is
						// queued; the loop goes on with the next deadline.
					}
				}
			} catch (final InterruptedException e) {
				// Restores the interrupt flag before the thread ends.
				Thread.currentThread().interrupt();
			}
		};

		return new Thread(runnable);
	}

	public static void cleanupGracePeriodEnforceTasks(final String jobExecutionId) {
		final Lock lock = JOB_EXECUTION_ID_LOCKS.get(jobExecutionId);
		lock.lock();
		try {
			cleanupGracePeriodEnforceTasksInternal(jobExecutionId);
		} finally {
			lock.unlock();
		}
	}

	private static void cleanupGracePeriodEnforceTasksInternal(final String jobExecutionId) {
		GRACE_PERIOD_ENFORCE_TASKS.removeIf(
				gracePeriodEnforceTask -> gracePeriodEnforceTask.jobExecutionId().equals(jobExecutionId));
	}

	public static void registerGracePeriodEnforceTask(
			final long gracePeriod,
			final String executionId,
			final String jobExecutionId,
			final long bundleId) {
		final Lock lock = JOB_EXECUTION_ID_LOCKS.get(jobExecutionId);
		lock.lock();
		try {
			final GracePeriodEnforceTask newTask = new GracePeriodEnforceTask(gracePeriod, executionId, jobExecutionId, bundleId);
			registerGracePeriodEnforceTaskInternal(newTask);
		} finally {
			lock.unlock();
		}
	}

	@VisibleForTesting
	static void registerGracePeriodEnforceTaskInternal(final GracePeriodEnforceTask task) {
		final var jobExecutionId = task.jobExecutionId();
		// make sure that any potential existing task is removed
		cleanupGracePeriodEnforceTasksInternal(jobExecutionId);
		if (CBPClient.getDeploymentProperties(jobExecutionId)
				.filter(Predicate.not(DeploymentProperties::isUndeployed))
				.isEmpty()) {
			return;
		}
		GRACE_PERIOD_ENFORCE_TASKS.offer(task);
	}

	public void stopDeployment(final String jobExecutionId, final CBPException cause) {
		final DeploymentProperties deploymentProps = CBPClient.markUndeploying(jobExecutionId);
		// Nothing is stopped when no properties are returned, or when they are outdated or already
		// undeployed.
		if (deploymentProps == null || deploymentProps.isOutdated() || deploymentProps.isUndeployed()) {
			return;
		}
		final String executionId = deploymentProps.getExecutionId();
		final long bundleId = deploymentProps.getBundleId();

		// Goes through the system bundle's context so that any installed bundle id can be
		// resolved.
		final BundleContext systemBundleContext = this.bundleContext.getBundle(Constants.SYSTEM_BUNDLE_ID)
				.getBundleContext();
		final Bundle bundle = systemBundleContext.getBundle(bundleId);
		if (bundle != null) {
			// A false result means a stop for this bundle is already queued, so this call does
			// nothing.
			if (this.bundleBeingStopped.add(bundleId)) {
				try {
					final String message = "The bundle Id %s from the deployment with execution Id %s is forcefully stopped by CBP: %s"
							.formatted(bundleId, executionId, cause.getMessage());
					// For a deployment not yet deployed, the cause is rethrown, but the finally
					// block still queues the stop first.
					if (!deploymentProps.isDeployed()) {
						log.warn(message);
						throw cause;
					}
					log.error(message, cause);
				} finally {
					// Runs the stop off the calling thread so the enforce loop keeps going.
					// STOP_TRANSIENT leaves the bundle's persistent autostart setting unchanged.
					// The id is released even if the stop fails.
					this.killExecutor.submit(() -> {
						try {
							bundle.stop(Bundle.STOP_TRANSIENT);
						} catch (final Exception e) {
							log.debug("Failed to stop the bundle Id {} from the deployment with execution Id {}",
									bundleId, executionId, e);
						} finally {
							this.bundleBeingStopped.remove(bundleId);
						}
					});
				}
			}
		} else {
			log.debug("Cannot find the bundle Id {} from the deployment with execution Id {}", bundleId, executionId);
		}
	}
}
