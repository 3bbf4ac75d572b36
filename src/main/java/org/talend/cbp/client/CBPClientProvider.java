/*
 * Holds one process-wide CBPClient and rebuilds it from two independent configuration sources: a
 * managed Dictionary and an unmanaged Properties set. Each config handler builds a fresh
 * deployment handler for its side. Under the write lock it swaps in a new client that keeps the
 * other side's current handler, and closes the handler it replaced. Readers reach the client only
 * through execute or getClientTimeoutInSeconds, both under the read lock, so a swap or close never
 * happens while an action runs. A managed update also starts authorization checks for deployments
 * that still need one.
 */
package org.talend.cbp.client;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.cbp.client.handlers.AbstractDeploymentHandler;
import org.talend.cbp.client.handlers.ManagedDeploymentHandler;
import org.talend.cbp.client.handlers.UnmanagedDeploymentHandler;
import org.talend.cbp.common.CBPHelper;
import org.talend.cbp.config.AgentConfig;
import org.talend.cbp.config.CBPManagedConfigConstants;
import org.talend.cbp.config.CBPUnmanagedConfigConstants;
import org.talend.cbp.model.DeploymentProperties;
import org.talend.cbp.utils.PropertiesUtils;
import org.talend.metrics.ICBPClient;
import org.talend.metrics.ICBPClientProvider;

public class CBPClientProvider implements ICBPClientProvider {

    private static final Logger log = LoggerFactory.getLogger(CBPClientProvider.class);

    /**
     * Every other member is static, so instances are never needed outside the class.
     */
    private CBPClientProvider() {
        super();
    }

    /**
     * Connect timeout in seconds, used when the configuration does not supply a positive value;
     * the handler applies it with TimeUnit.SECONDS.
     */
    @VisibleForTesting
    static final int DEFAULT_METRICS_TIMEOUT_CONNECT = 60;

    @VisibleForTesting
    static final int DEFAULT_METRICS_TIMEOUT_READ = 60;

    @VisibleForTesting
    static final String AUTH_PATH_SEGMENT = "auth";

    @VisibleForTesting
    static final String METRICS_PATH_SEGMENT = "metrics/cbp";

    /**
     * Guards replacement of client: writers swap or clear it under the write lock, and readers
     * hold the read lock for the whole action.
     */
    private static final ReadWriteLock clientLock = new ReentrantReadWriteLock();

    /**
     * Null before either config handler has run and again after close(); it is only ever replaced
     * as a whole, never mutated.
     */
    private static volatile CBPClient client;

    /**
     *
     * @deprecated use {@link CBPClientProvider#execute(Consumer)}
     */
    @Deprecated
    @Override
    public ICBPClient getCBPClient(boolean enableCBP, boolean isRootJob, String jobType, String studioBuildId, boolean allowFallbackToHttp) {
        // Always throws; the client is reachable only through the static execute method.
        throw new UnsupportedOperationException("Not supported. Use CBPClientProvider.execute(Consumer<CBPClient> action) instead");
    }

    /**
     * The action runs while the read lock is held, so the client it sees cannot be swapped or
     * closed until it returns. It receives null if no configuration has been applied or close()
     * has cleared the client.
     */
    public static void execute(Consumer<CBPClient> action) {
        clientLock.readLock().lock();
        try {
            action.accept(client);
        } finally {
            clientLock.readLock().unlock();
        }
    }

    public static void handleCbpManagedConfig(Dictionary<String, ?> props) {
        String cbp0AgentMetricsUrl = PropertiesUtils.getString(props, CBPManagedConfigConstants.CBP_PID_CBP0_AGENT_METRICS_URL, null);
        // Drops a single trailing slash, for example "a/metrics/" becomes "a/metrics"; a blank or
        // null value is left as it is.
        if (StringUtils.isNotBlank(cbp0AgentMetricsUrl) && cbp0AgentMetricsUrl.charAt(cbp0AgentMetricsUrl.length() - 1) == '/') {
            cbp0AgentMetricsUrl = cbp0AgentMetricsUrl.substring(0, cbp0AgentMetricsUrl.length() - 1);
        }

        String cbp1AgentUrl = PropertiesUtils.getString(props, CBPManagedConfigConstants.CBP_PID_CBP1_AGENT_URL, null);
        String cbp1AgentAuthUrl = null;
        String cbp1AgentMetricsUrl = null;
        if (StringUtils.isNotBlank(cbp1AgentUrl)) {
            // Avoids a doubled slash: "a/" gives "a/auth" and "a/metrics/cbp", while "a" gives the
            // same results by inserting "/".
            String agentPathSegmentSeparator = cbp1AgentUrl.charAt(cbp1AgentUrl.length() - 1) == '/' ? "" : "/";
            cbp1AgentAuthUrl = "%s%s%s".formatted(cbp1AgentUrl, agentPathSegmentSeparator, AUTH_PATH_SEGMENT);
            cbp1AgentMetricsUrl = "%s%s%s".formatted(cbp1AgentUrl, agentPathSegmentSeparator, METRICS_PATH_SEGMENT);
        }

        int timeoutConnect = PropertiesUtils.getPositiveIntProperty(props, CBPManagedConfigConstants.CBP_PID_METRICS_TIMEOUT_CONNECT,
                DEFAULT_METRICS_TIMEOUT_CONNECT);
        int timeoutRead = PropertiesUtils.getPositiveIntProperty(props, CBPManagedConfigConstants.CBP_PID_METRICS_TIMEOUT_READ, DEFAULT_METRICS_TIMEOUT_READ);

        ManagedDeploymentHandler managedDeploymentHandler = new ManagedDeploymentHandler(cbp0AgentMetricsUrl, cbp1AgentAuthUrl, cbp1AgentMetricsUrl, timeoutConnect, timeoutRead);

        // The old client keeps serving readers until this lock is won. Only the managed handler is
        // replaced, and the unmanaged handler carries over unchanged.
        clientLock.writeLock().lock();
        try {
            CBPClient oldClient = client;
            if (oldClient == null) {
                client = new CBPClient(managedDeploymentHandler, null);
            } else {
                client = new CBPClient(managedDeploymentHandler, oldClient.getUnmanagedDeploymentHandler());
                // Closed while still under the write lock, so no execute action can be using the
                // old handler's HTTP client when it shuts down.
                close(oldClient.getManagedDeploymentHandler());
            }
        } finally {
            clientLock.writeLock().unlock();
        }

        // Runs after the swap and outside the write lock, so each check goes through execute and
        // sees the newly built managed handler.
        ensureAuthorizationIsAttemptedForManagedDeployments();
    }

    @VisibleForTesting
    static void ensureAuthorizationIsAttemptedForManagedDeployments() {
        // Selects cached deployments that have CBP enabled, are managed, are deployed and have not
        // yet had authorization checked. Each one is checked in its own execute call, taking the
        // read lock once per deployment.
        CBPClient.getDeploymentsCacheValues().stream()
                .filter(DeploymentProperties::isEnableCBP)
                .filter(DeploymentProperties::isManaged)
                .filter(DeploymentProperties::isDeployed)
                .filter(Predicate.not(DeploymentProperties::isAuthorizationChecked))
                .forEach(deploymentProps -> execute(client -> CBPHelper.checkStartedDeploymentAuthorization(client, deploymentProps)));
    }

    public static void handleCbpUnmanagedConfig(Properties props) {
        // Each agent contributes its auth and metrics URL at the same index, so both lists have
        // equal length and stay aligned. An empty agent list yields a handler with empty lists.
        List<AgentConfig> agentConfigs = AgentConfig.getAgentList(props);
        List<String> unmanagedAuthUrls = new ArrayList<>(agentConfigs.size());
        List<String> unmanagedMetricsUrls = new ArrayList<>(agentConfigs.size());
        for (AgentConfig agentConfig : agentConfigs) {
            unmanagedAuthUrls.add(agentConfig.url(AUTH_PATH_SEGMENT));
            unmanagedMetricsUrls.add(agentConfig.url(METRICS_PATH_SEGMENT));
        }

        int timeoutConnect = PropertiesUtils.getPositiveIntProperty(props, CBPUnmanagedConfigConstants.CBP_FILE_METRICS_TIMEOUT_CONNECT,
                DEFAULT_METRICS_TIMEOUT_CONNECT);
        int timeoutRead = PropertiesUtils.getPositiveIntProperty(props, CBPUnmanagedConfigConstants.CBP_FILE_METRICS_TIMEOUT_READ,
                DEFAULT_METRICS_TIMEOUT_READ);

        UnmanagedDeploymentHandler unmanagedDeploymentHandler = new UnmanagedDeploymentHandler(unmanagedAuthUrls, unmanagedMetricsUrls, timeoutConnect, timeoutRead);

        clientLock.writeLock().lock();
        try {
            CBPClient oldClient = client;
            if (oldClient == null) {
                client = new CBPClient(null, unmanagedDeploymentHandler);
            } else {
                client = new CBPClient(oldClient.getManagedDeploymentHandler(), unmanagedDeploymentHandler);
                // Mirror of the managed case: the managed handler carries over and only the old
                // unmanaged handler is closed.
                close(oldClient.getUnmanagedDeploymentHandler());
            }
        } finally {
            clientLock.writeLock().unlock();
        }
    }

    /**
     * Null is tolerated because either side may never have been configured. Close failures,
     * including the RuntimeException wrapping an IOException, are only logged so a swap or
     * shutdown still completes.
     */
    private static void close(AbstractDeploymentHandler handler) {
        if (handler == null) {
            return;
        }
        try {
            handler.close();
        } catch (Exception e) {
            log.debug("Failed to close handler http client", e);
        }
    }

    public static void close() {
        clientLock.writeLock().lock();
        try {
            if (client == null) {
                return;
            }
            close(client.getManagedDeploymentHandler());
            close(client.getUnmanagedDeploymentHandler());
            // Clearing the field makes later execute calls pass null and getClientTimeoutInSeconds
            // return 0.
            client = null;
        } finally {
            clientLock.writeLock().unlock();
        }
    }

    /**
     * Sums connect and read timeouts of whichever handlers exist. For example, defaults on both
     * sides give 60+60+60+60 = 240, managed only gives 120, and no client gives 0.
     */
    public static int getClientTimeoutInSeconds() {
        clientLock.readLock().lock();
        try {
            if (client == null) {
                return 0;
            }
            ManagedDeploymentHandler managedDeploymentHandler = client.getManagedDeploymentHandler();
            int managedTimeout = managedDeploymentHandler == null ? 0 : (managedDeploymentHandler.getTimeoutConnect() + managedDeploymentHandler.getTimeoutRead());
            UnmanagedDeploymentHandler unmanagedDeploymentHandler = client.getUnmanagedDeploymentHandler();
            int unmanagedTimeout = unmanagedDeploymentHandler == null ? 0 : (unmanagedDeploymentHandler.getTimeoutConnect() + unmanagedDeploymentHandler.getTimeoutRead());
            return managedTimeout + unmanagedTimeout;
        }finally {
            clientLock.readLock().unlock();
        }
    }

}
