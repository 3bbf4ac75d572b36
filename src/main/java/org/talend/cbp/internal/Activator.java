/*
 * Wires metrics reporting into the OSGi runtime. start sets up the grace period manager and reads
 * an optional properties file named by an environment variable. It then schedules CBPJob on a
 * single-thread executor every currentInterval seconds and registers Configuration Admin listeners
 * for the CBP and runtime version PIDs, a bundle listener and a whiteboard servlet request
 * listener. The CBP callback can replace the executor when a new interval arrives, so it shares
 * currentInterval and cbpJobExecutor with start. stop unregisters these, sends metrics one last
 * time and then closes the clients.
 */
package org.talend.cbp.internal;

import com.google.common.annotations.VisibleForTesting;

import jakarta.servlet.ServletRequestListener;

import java.io.FileInputStream;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.talend.cbp.client.CBPClientProvider;
import org.talend.cbp.common.CBPHelper;
import org.talend.cbp.config.CBPManagedConfigConstants;
import org.talend.cbp.config.CBPUnmanagedConfigConstants;
import org.talend.cbp.config.RuntimeVersionConfigConstants;
import org.talend.cbp.runtime.RuntimeEnvironmentInfo;
import org.talend.cbp.utils.PropertiesUtils;

@Slf4j
public class Activator implements BundleActivator {

    /**
     * Default metric sending interval (in seconds).
     */
    static final int DEFAULT_METRICS_INTERVAL = 900;

    /**
     * Maximal metric sending interval (in seconds).
     */
    static final int MAX_METRICS_INTERVAL = 900;

    /**
     * One job instance serves every executor, including those created on restart, and stop calls
     * its onBundleStop.
     */
    @Getter
    @VisibleForTesting
    private final CBPJob cbpJob = new CBPJob();

    @Getter
    @VisibleForTesting
    private GracePeriodManager gracePeriodManager;

    /**
     * Starts at 900. The file load can change it before the first schedule, and the managed
     * configuration callback can change it afterwards.
     */
    @Getter
    @VisibleForTesting
    private int currentInterval = DEFAULT_METRICS_INTERVAL;

    @Getter
    @VisibleForTesting
    private ScheduledExecutorService cbpJobExecutor;

    @Getter
    @VisibleForTesting
    private ServiceRegistration<ManagedService> cbpManagedConfigListener;

    @Getter
    @VisibleForTesting
    private ServiceRegistration<ManagedService> runtimeVersionConfigListener;

    @Getter
    @VisibleForTesting
    private DeploymentBundleListener deploymentBundleListener;

    @Getter
    @VisibleForTesting
    private ServiceRegistration<ServletRequestListener> servletRequestListener;

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        gracePeriodManager = new GracePeriodManager(bundleContext);
        gracePeriodManager.onBundleStart();
        // The manager is published through the static CBPHelper setter before the job or any
        // listener starts.
        CBPHelper.setGracePeriodManager(gracePeriodManager);

        // The file is read before the executor starts, so an interval from the file applies to the
        // first schedule.
        loadCBPUnmanagedConfig();
        startCBPJobExecutor(currentInterval);
        // Configuration Admin delivers the org.talend.cbp dictionary, possibly null, to the
        // callback, which may restart the executor.
        registerCBPManagedConfigListener(bundleContext);
        registerRuntimeVersionConfigListener(bundleContext);

        deploymentBundleListener = new DeploymentBundleListener();
        bundleContext.addBundleListener(deploymentBundleListener);

        // try to process the destroyedDeployments map after this bundle is started
        // in case there is something left in the map
        DeploymentBundleListener.processDestroyedDeploymentBeans();

        // Cleaning the ThreadLocal data after the processing of each HTTP request.
        ThreadLocalCleanerServletListener listener = new ThreadLocalCleanerServletListener();
        Dictionary<String, String> listenerProperties = new Hashtable<>();
        // These properties mark the service as a whiteboard listener and select every servlet
        // context through a name wildcard.
        listenerProperties.put("osgi.http.whiteboard.listener", "true");
        // we listen to all contexts
        listenerProperties.put("osgi.http.whiteboard.context.select",
                "(osgi.http.whiteboard.context.name=*)");

        servletRequestListener = bundleContext.registerService(ServletRequestListener.class,
                listener,
                listenerProperties);
    }

    @VisibleForTesting
    void loadCBPUnmanagedConfig() {
        // With the variable unset nothing happens. Any failure opening, parsing or handling the
        // file is logged and leaves currentInterval unchanged.
        String fileLocation = System.getenv(CBPUnmanagedConfigConstants.CBP_FILE_ENV_VARIABLE);
        if (fileLocation != null) {
            Properties props = new Properties();
            try (FileInputStream fis = new FileInputStream(fileLocation)) {
                props.load(fis);
                CBPClientProvider.handleCbpUnmanagedConfig(props);
                int interval = PropertiesUtils.getPositiveIntProperty(props,
                        CBPUnmanagedConfigConstants.CBP_FILE_METRICS_INTERVAL,
                        currentInterval);

                if (isNewCBPJobIntervalValid(interval)) {
                    currentInterval = interval;
                }
            } catch (Exception e) {
                log.error("Failed to load properties from file {}", fileLocation, e);
            }
        }
    }

    private boolean isNewCBPJobIntervalValid(int interval) {
        // Only values up to 900 that differ from the current one pass. With a current value of
        // 900, 60 is accepted, 1200 is rejected and 900 causes no change.
        return interval <= MAX_METRICS_INTERVAL && interval != currentInterval;
    }

    /**
     * Start the call of CBPJob with configurable interval.
     */
    private void startCBPJobExecutor(int interval) {
        log.debug("CBPJob - starting with interval: {} seconds", interval);
        cbpJobExecutor = Executors.newSingleThreadScheduledExecutor();
        // The initial delay equals the period, so the first run comes one full interval after
        // scheduling. The field is overwritten, so a caller must hold the old executor if it still
        // needs stopping.
        cbpJobExecutor.scheduleAtFixedRate(cbpJob, interval, interval, TimeUnit.SECONDS);
        log.debug("CBPJob - started with interval: {} seconds", interval);
    }

    @VisibleForTesting
    void registerCBPManagedConfigListener(BundleContext bundleContext) {
        String pid = CBPManagedConfigConstants.CBP_PID;
        ManagedService managedService = (props) -> {
            // A null dictionary means no configuration exists for the PID; the clients and the
            // interval stay unchanged.
            if (props == null) {
                log.debug("CBP managed deployments configuration - file not found in `etc` folder: {}",
                        pid);
                return;
            }

            // update config and clients
            CBPClientProvider.handleCbpManagedConfig(props);

            int interval = PropertiesUtils.getPositiveIntProperty(props,
                    CBPManagedConfigConstants.CBP_PID_METRICS_INTERVAL, currentInterval);

            if (isNewCBPJobIntervalValid(interval)) {
                // The restart takes the new value as a parameter, and currentInterval is updated
                // only once the new executor is running.
                restartCBPJobExecutor(interval);
                currentInterval = interval;
            }
        };

        Hashtable<String, String> dictionary = new Hashtable<>(1);
        dictionary.put(Constants.SERVICE_PID, pid);

        cbpManagedConfigListener = bundleContext.registerService(ManagedService.class,
                managedService, dictionary);

    }

    private void restartCBPJobExecutor(int interval) {
        log.debug("CBPJob - restarting with new interval: {} seconds", interval);

        final ScheduledExecutorService oldExecutor = cbpJobExecutor;

        log.debug("CBPJob - starting new executor");
        // The new executor starts before the old one stops, so runs can overlap;
        // CBPJob.sendMetrics serializes them on its lock.
        startCBPJobExecutor(interval);

        log.debug("CBPJob - stopping old executor");
        stopExecutor(oldExecutor);
    }

    private void stopExecutor(ScheduledExecutorService executor) {
        if (executor == null) {
            return;
        }
        try {
            executor.shutdown();
            // Waits up to the client timeout for a running job to finish, then interrupts it.
            if (!executor.awaitTermination(CBPClientProvider.getClientTimeoutInSeconds(), TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
            log.debug("Executor - stopped");
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that was cleared when awaitTermination threw.
                Thread.currentThread().interrupt();
            }
            log.debug("Executor - failed to stop", e);
        }
    }

    @VisibleForTesting
    void registerRuntimeVersionConfigListener(BundleContext bundleContext) {
        String pid = RuntimeVersionConfigConstants.VERSION_PID;

        ManagedService managedService = (props) -> {
            // A missing version configuration is only logged; otherwise the dictionary goes to
            // RuntimeEnvironmentInfo.
            if (props == null) {
                log.warn("Talend Runtime version detection - file not found in `etc` folder: {}",
                        pid);
                return;
            }

            RuntimeEnvironmentInfo.handleRuntimeVersionConfig(props);
        };

        Hashtable<String, String> dictionary = new Hashtable<>(1);
        dictionary.put(Constants.SERVICE_PID, pid);

        runtimeVersionConfigListener = bundleContext.registerService(ManagedService.class,
                managedService, dictionary);
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        if (gracePeriodManager != null) {
            gracePeriodManager.onBundleStop();
        }
        if (cbpManagedConfigListener != null) {
            cbpManagedConfigListener.unregister();
        }

        if (cbpJobExecutor != null) {
            // The schedule stops without waiting for a running job.
            cbpJobExecutor.shutdownNow();
        }

        // Sends metrics synchronously one last time, which is why CBPClientProvider is closed only
        // at the end.
        cbpJob.onBundleStop();

        if (runtimeVersionConfigListener != null) {
            runtimeVersionConfigListener.unregister();
        }

        bundleContext.removeBundleListener(deploymentBundleListener);

        if (servletRequestListener != null) {
            servletRequestListener.unregister();
        }

        CBPClientProvider.close();
    }

}
