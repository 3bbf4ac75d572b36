/*
 * Tests the started Activator end to end: SOAP endpoint authorization against a control job, and
 * the clearing of the per-thread read identifier when an HTTP request ends. The start hook starts
 * the activator on the shared test context, then creates a TestAgent and passes it to
 * TestRuntime.configureManaged; the stop hook tears both down in the same order. The static
 * helpers authorize a control bundle for a list of endpoint ids, finalize one endpoint through its
 * bundle's class loader, and seal and stop a job. All tests share one activator and one agent, so
 * each test uses fresh random ids to keep its deployments apart.
 */
package org.talend.cbp.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletRequestListener;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.talend.cbp.TestAgent;
import org.talend.cbp.TestRuntime;
import org.talend.cbp.client.CBPClient;
import org.talend.cbp.client.CBPClientProvider;
import org.talend.cbp.common.CBPHelper;
import org.talend.cbp.common.DataReadTrackerSafeAPI;
import org.talend.cbp.common.JobType;
import org.talend.cbp.model.DeploymentProperties;
import org.talend.cbp.model.SOAPEndpoint;
import org.talend.metrics.DataReadTracker;
import org.talend.metrics.MetricIdentifier;

/**
 * SOAP service authorization and HTTP request cleanup, through the started Activator.
 */
class ServiceJobsTest {

    /**
     * Shared by every test; it is started once in start and stopped once in stop, not per test.
     */
    static Activator activator = new Activator();

    /**
     * The last test reads the metrics this agent received for its job id.
     */
    static TestAgent agent;

    @BeforeAll
    static void start() throws Exception {
        activator.start(TestRuntime.CONTEXT);
        agent = new TestAgent(false, true);
        TestRuntime.configureManaged(agent);
    }

    @AfterAll
    static void stop() throws Exception {
        activator.stop(TestRuntime.CONTEXT);
        agent.stop();
    }

    /**
     * Installs the control job and authorizes it under execution id "exec-soap", wrapping each
     * endpoint id in a SOAPEndpoint with the flag true; with no ids the endpoint list is empty.
     * The bundle is returned so the caller can stop it later.
     */
    static Bundle control(String controlJobExecutionId, String... endpointJobExecutionIds) throws Exception {
        Bundle control = TestRuntime.installJob("soap.control");
        List<SOAPEndpoint> endpoints = java.util.Arrays.stream(endpointJobExecutionIds)
                .map(id -> new SOAPEndpoint(id, true)).toList();
        CBPHelper.checkSOAPServiceAuthorization(true, "exec-soap", controlJobExecutionId, true, endpoints,
                control.getSymbolicName(), control.getBundleId());
        return control;
    }

    /**
     * Finalizes one endpoint of the given control, passing that endpoint bundle's class loader;
     * the tests expect successive calls for one control to return the endpoint ids in the order
     * they were given to control.
     */
    static String finalizeEndpoint(Bundle endpoint, String controlJobExecutionId) {
        return CBPHelper.finalizeSOAPServiceAuthorization(true, false, JobType.DATA_SERVICE, "build-1", false,
                "exec-soap", controlJobExecutionId, true, "8.0.1", "8.0", "20261201", ServiceJobsTest.class,
                TestRuntime.classLoader(endpoint));
    }

    /**
     * Seals the counter of ("exec-soap", jobExecutionId), then resets the thread so later reads on
     * it are not counted there. The wait ends once the stopped event is recorded, or once the
     * properties are gone, which orElse(true) covers for a removed control.
     */
    static void sealAndStop(Bundle bundle, String jobExecutionId) throws Exception {
        DataReadTrackerSafeAPI.setExecutionId("exec-soap", jobExecutionId, false);
        DataReadTrackerSafeAPI.sealCounter();
        DataReadTrackerSafeAPI.reset();
        bundle.stop();
        TestRuntime.await(() -> CBPClient.getDeploymentProperties(jobExecutionId)
                .map(DeploymentProperties::isStoppedEventReceived).orElse(true));
    }

    /**
     * Throws NoSuchElementException when no properties exist for the id.
     */
    static DeploymentProperties deployment(String jobExecutionId) {
        return CBPClient.getDeploymentProperties(jobExecutionId).orElseThrow();
    }

    @Test
    void soapEndpointsAreAuthorizedAndUndeployedWithTheirControlBundle() throws Exception {
        String controlId = UUID.randomUUID().toString();
        String first = UUID.randomUUID().toString();
        String second = UUID.randomUUID().toString();
        Bundle control = control(controlId, first, second);
        // Authorizing the control registers its grace period enforcement tasks.
        assertTrue(GracePeriodManager.isGracePeriodEnforceTasksRegistered(controlId));
        Bundle firstEndpoint = TestRuntime.installJob("soap.endpoint.one");
        Bundle secondEndpoint = TestRuntime.installJob("soap.endpoint.two");

        assertEquals(first, finalizeEndpoint(firstEndpoint, controlId));
        assertTrue(deployment(first).isAuthorizationChecked());
        assertNotNull(deployment(first).getStartTimeStamp());
        // With one endpoint still pending, the control keeps CBP enabled.
        assertTrue(deployment(controlId).isEnableCBP());
        assertEquals(second, finalizeEndpoint(secondEndpoint, controlId));
        // Finalizing the last endpoint disables CBP on the control and removes its grace period
        // tasks.
        assertFalse(deployment(controlId).isEnableCBP());
        assertFalse(GracePeriodManager.isGracePeriodEnforceTasksRegistered(controlId));

        sealAndStop(firstEndpoint, first);
        sealAndStop(secondEndpoint, second);
        // Stopping the endpoints alone does not undeploy them.
        assertFalse(deployment(first).isUndeployed());
        assertFalse(deployment(second).isUndeployed());
        sealAndStop(control, controlId);
        // Stopping the control undeploys both endpoints and removes the control's own properties;
        // the test polls for this rather than checking once.
        TestRuntime.await(() -> deployment(first).isUndeployed() && deployment(second).isUndeployed());
        assertTrue(CBPClient.getDeploymentProperties(controlId).isEmpty());
    }

    @Test
    void soapFinalizeErrorPaths() throws Exception {
        String controlId = UUID.randomUUID().toString();
        String endpointId = UUID.randomUUID().toString();
        control(controlId, endpointId);
        Bundle endpoint = TestRuntime.installJob("soap.endpoint");
        // This first call uses up the only endpoint id.
        finalizeEndpoint(endpoint, controlId);

        DataReadTrackerSafeAPI.setExecutionId("exec-soap", endpointId, false);
        DataReadTrackerSafeAPI.sealCounter();
        DataReadTrackerSafeAPI.reset();
        // A repeat finalize after the endpoint's counter was sealed still returns the same id and
        // is expected to drop that identifier from the sealed set; the check works because
        // MetricIdentifier compares by value.
        assertEquals(endpointId, finalizeEndpoint(endpoint, controlId));
        assertFalse(DataReadTracker.getSealedCountersCopy().contains(new MetricIdentifier("exec-soap", endpointId)));

        // A control id that was never authorized makes finalize fail with this message.
        IllegalStateException down = assertThrows(IllegalStateException.class,
                () -> finalizeEndpoint(endpoint, "no-control"));
        assertEquals("Control bundle is Down!", down.getMessage());
    }

    @Test
    void requestDestroyedClearsTheThreadIdentifier() throws Exception {
        // The listener is fetched through the service reference the activator registered.
        ServletRequestListener listener = TestRuntime.CONTEXT.getService(activator.getServletRequestListener().getReference());
        DataReadTrackerSafeAPI.setExecutionId("exec-http", "job-http", true);
        DataReadTrackerSafeAPI.add(3);
        // Ending the request clears the thread's identifier, so the 7 added next is not counted
        // under "job-http".
        listener.requestDestroyed(null);
        DataReadTrackerSafeAPI.add(7);

        CBPClientProvider.execute(DataReadTrackerSafeAPI::sendCounter);
        // Only the 3 bytes read before requestDestroyed reach the agent for "job-http", not 10.
        assertEquals(3, new ObjectMapper().readTree(agent.metricsOf("job-http").get(0).body()).get("inputBytes").asLong());
    }
}
