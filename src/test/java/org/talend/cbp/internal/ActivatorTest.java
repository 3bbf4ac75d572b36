/*
 * Checks the Activator's lifecycle against the shared framework. start registers the managed
 * services, the bundle listener and a whiteboard servlet listener and builds a client; stop
 * removes them, shuts down the job executor and clears the client. Managed configuration replaces
 * the managed handler and reschedules the metrics job, and the unmanaged side comes from the
 * agents configuration read at start.
 */
package org.talend.cbp.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.ServletRequestListener;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ManagedService;
import org.talend.cbp.TestRuntime;
import org.talend.cbp.client.CBPClient;
import org.talend.cbp.client.CBPClientProvider;
import org.talend.cbp.client.handlers.ManagedDeploymentHandler;

class ActivatorTest {

    /**
     * execute hands the current client to a consumer, so an AtomicReference captures it; it stays
     * null when no client is passed.
     */
    static CBPClient client() {
        AtomicReference<CBPClient> client = new AtomicReference<>();
        CBPClientProvider.execute(client::set);
        return client.get();
    }

    @Test
    void startRegistersServicesAndStopUnregistersThem() throws Exception {
        Activator activator = new Activator();
        activator.start(TestRuntime.CONTEXT);
        try {
            assertNotNull(TestRuntime.managedService("org.talend.cbp"));
            assertNotNull(TestRuntime.managedService("org.talend.esb.command.version"));
            assertNotNull(activator.getDeploymentBundleListener());
            ServiceReference<?> listener = activator.getServletRequestListener().getReference();
            // This whiteboard property lets the HTTP whiteboard pick up the listener.
            assertEquals("true", listener.getProperty("osgi.http.whiteboard.listener"));
            assertTrue(TestRuntime.CONTEXT.getService(listener) instanceof ThreadLocalCleanerServletListener);
        } finally {
            activator.stop(TestRuntime.CONTEXT);
        }
        // After stop, no ManagedService or ServletRequestListener remains in the framework, which
        // also relies on no other bundle registering one.
        assertTrue(TestRuntime.CONTEXT.getServiceReferences(ManagedService.class, null).isEmpty());
        assertTrue(TestRuntime.CONTEXT.getServiceReferences(ServletRequestListener.class, null).isEmpty());
        assertTrue(activator.getCbpJobExecutor().isShutdown());
        assertNull(client());
    }

    @Test
    void managedConfigurationBuildsTheManagedClientAndReschedules() throws Exception {
        Activator activator = new Activator();
        activator.start(TestRuntime.CONTEXT);
        try {
            Hashtable<String, Object> config = new Hashtable<>();
            config.put("cbp1.agent.url", "http://localhost:8040/agent");
            // The trailing slash is dropped from this base URL, as the assertion on
            // getCbp0AgentMetricsUrl shows.
            config.put("baseUrl", "http://localhost:8040/cbp0/");
            config.put("metrics.timeout.connect", "5");
            config.put("metrics.timeout.read", "7");
            config.put("metrics.interval", "60");
            TestRuntime.managedService("org.talend.cbp").updated(config);

            ManagedDeploymentHandler handler = client().getManagedDeploymentHandler();
            // The auth and metrics URLs are the agent URL with /auth and /metrics/cbp appended.
            assertEquals("http://localhost:8040/agent/auth", handler.getCbp1AgentAuthUrl());
            assertEquals("http://localhost:8040/agent/metrics/cbp", handler.getCbp1AgentMetricsUrl());
            assertEquals("http://localhost:8040/cbp0", handler.getCbp0AgentMetricsUrl());
            assertEquals(5, handler.getTimeoutConnect());
            assertEquals(7, handler.getTimeoutRead());
            // metrics.interval replaces the current interval of the scheduled metrics job.
            assertEquals(60, activator.getCurrentInterval());
            // the unmanaged side of the agents file stays
            assertNotNull(client().getUnmanagedDeploymentHandler());
        } finally {
            activator.stop(TestRuntime.CONTEXT);
        }
    }

    @Test
    void agentsFileBuildsTheUnmanagedClientFromHttpsAgentsOnly() throws Exception {
        Activator activator = new Activator();
        activator.start(TestRuntime.CONTEXT);
        try {
            // Without managed configuration, the unmanaged handler holds only the https agent,
            // with /auth and /metrics/cbp paths.
            assertEquals(List.of("https://localhost:9441/agent/auth"), client().getUnmanagedDeploymentHandler().getAuthUrls());
            assertEquals(List.of("https://localhost:9441/agent/metrics/cbp"), client().getUnmanagedDeploymentHandler().getMetricsUrls());
            assertEquals(3, client().getUnmanagedDeploymentHandler().getTimeoutConnect());
            // The interval stays at 300 when no configuration changes it.
            assertEquals(300, activator.getCurrentInterval());
        } finally {
            activator.stop(TestRuntime.CONTEXT);
        }
    }
}
