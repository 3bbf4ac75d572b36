/*
 * One Activator is started for the whole class, and each test points the managed or unmanaged
 * client at its own TestAgent before installing empty job bundles. The helpers replay what a job
 * bundle does: startJob is the authorization call at start, read is one counted input, and the
 * stop test repeats the sealing done at stop. Client configuration and the deployment registry are
 * shared static state, so every test uses its own execution id and a fresh job execution id to
 * keep its requests and metrics apart. Bundle stops happen asynchronously and are awaited with
 * TestRuntime.await.
 */
package org.talend.cbp.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;
import java.util.Properties;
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
import org.talend.cbp.common.ExecutionStatus;
import org.talend.cbp.common.JobType;
import org.talend.cbp.model.CBPException;
import org.talend.cbp.model.DeploymentProperties;

/**
 * Job start authorization, metrics and renewal, grace period and stop tracking, through the
 * started Activator and real job bundles.
 */
class DeploymentJobsTest {

    static Activator activator = new Activator();

    @BeforeAll
    static void start() throws Exception {
        activator.start(TestRuntime.CONTEXT);
    }

    @AfterAll
    static void stop() throws Exception {
        activator.stop(TestRuntime.CONTEXT);
    }

    /**
     * What a job bundle does at start: returns the execution id that checkAuthorization gives.
     */
    static String startJob(Bundle job, boolean enableCBP, String executionId, String jobExecutionId) {
        // The same call the example job makes at start: a null execution id makes isManaged false
        // and the deployment unmanaged, and the job bundle's class loader is passed with it.
        return CBPHelper.checkAuthorization(enableCBP, true, JobType.JOB, "build-1", false, executionId,
                jobExecutionId, CBPHelper.isManaged(executionId), "8.0.1", "8.0", "20261201",
                DeploymentJobsTest.class, TestRuntime.classLoader(job));
    }

    static void read(String executionId, String jobExecutionId, long bytes) {
        // Binds the thread to the ids, counts the bytes and one event, then resets, as each line
        // of a job's input is handled.
        DataReadTrackerSafeAPI.setExecutionId(executionId, jobExecutionId, false);
        DataReadTrackerSafeAPI.add(bytes);
        DataReadTrackerSafeAPI.incrementEventCounter();
        DataReadTrackerSafeAPI.reset();
    }

    static JsonNode lastMetric(TestAgent agent, String jobExecutionId) throws Exception {
        var metrics = agent.metricsOf(jobExecutionId);
        // Takes the newest metric for this job execution from the agent's records.
        return new ObjectMapper().readTree(metrics.get(metrics.size() - 1).body());
    }

    static void awaitStopped(Bundle job) throws InterruptedException {
        // RESOLVED is the state a resolved bundle returns to once it is stopped.
        TestRuntime.await(() -> job.getState() == Bundle.RESOLVED);
    }

    static DeploymentProperties deployment(long bundleId, boolean outdated) {
        // All three share the name same.name and differ only in bundle id and the outdated flag.
        DeploymentProperties props = new DeploymentProperties(true, false, "job", "b", "e", "j", null, null, null,
                true, "same.name", bundleId);
        props.setOutdated(outdated);
        return props;
    }

    @Test
    void oldestOfTwoDeploymentsOfOneName() {
        DeploymentProperties seven = deployment(7, false);
        DeploymentProperties nine = deployment(9, true);
        // A non-outdated 7 wins over an outdated 9; between two bundles with id 7, the outdated
        // one is returned; between equal ones, the first argument is returned.
        assertSame(seven, DeploymentBundleListener.getOldest(nine, seven));
        DeploymentProperties outdated = deployment(7, true);
        assertSame(outdated, DeploymentBundleListener.getOldest(seven, outdated));
        DeploymentProperties other = deployment(7, false);
        assertSame(seven, DeploymentBundleListener.getOldest(seven, other));
    }

    @Test
    void refusedManagedJobIsStoppedAndItsCallerGetsTheCause() throws Exception {
        TestAgent agent = new TestAgent(false, false);
        TestRuntime.configureManaged(agent);
        Bundle job = TestRuntime.installJob("refused.job");

        // A refusal reaches the caller as a CBPException with the agent's reason, while the bundle
        // is stopped separately.
        CBPException refusal = assertThrows(CBPException.class,
                () -> startJob(job, true, "exec-refused", UUID.randomUUID().toString()));
        assertEquals("Explicitly unauthorized by the CBP agent", refusal.getMessage());
        awaitStopped(job);
        agent.stop();
    }

    @Test
    void authorizedJobIsStampedStartedWithItsGraceTask() throws Exception {
        TestAgent agent = new TestAgent(false, true);
        TestRuntime.configureManaged(agent);
        String jobExecutionId = UUID.randomUUID().toString();

        // The given execution id comes back unchanged, and the deployment is kept under the job
        // execution id with a start time stamp, the agent's token and a grace enforce task.
        assertEquals("exec-ok", startJob(TestRuntime.installJob("authorized.job"), true, "exec-ok", jobExecutionId));
        DeploymentProperties props = CBPClient.getDeploymentProperties(jobExecutionId).orElseThrow();
        assertNotNull(props.getStartTimeStamp());
        assertEquals("token-1", props.getAuthorizationToken());
        assertTrue(GracePeriodManager.isGracePeriodEnforceTasksRegistered(jobExecutionId));
        agent.stop();
    }

    @Test
    void unmanagedRootJobGetsAGeneratedIdAndFailsOverToTheNextHttpsAgent() throws Exception {
        // An https agent that refuses; agent 1 points at a free port with nothing listening, so
        // authorization fails over to agent 2.
        TestAgent agent = new TestAgent(true, false);
        int downPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            downPort = socket.getLocalPort();
        }
        Properties agents = new Properties();
        agents.put("cbp1.agent.1.proto", "https");
        agents.put("cbp1.agent.1.host", "localhost");
        agents.put("cbp1.agent.1.port", String.valueOf(downPort));
        agents.put("cbp1.agent.2.proto", "https");
        agents.put("cbp1.agent.2.host", "localhost");
        agents.put("cbp1.agent.2.port", String.valueOf(agent.getPort()));
        CBPClientProvider.handleCbpUnmanagedConfig(agents);
        Bundle job = TestRuntime.installJob("unmanaged.job");

        assertThrows(CBPException.class, () -> startJob(job, true, null, UUID.randomUUID().toString()));
        // Exactly one request reached the live agent, and its body carries the execution id that
        // toExecutionId derives from the bundle id.
        assertEquals(1, agent.received.size());
        assertTrue(agent.received.get(0).body().contains(CBPHelper.toExecutionId(job.getBundleId())));
        awaitStopped(job);
        agent.stop();
    }

    @Test
    void metricsGoOutWithTheTokenAsDeltas() throws Exception {
        TestAgent agent = new TestAgent(false, true);
        TestRuntime.configureManaged(agent);
        String jobExecutionId = UUID.randomUUID().toString();
        startJob(TestRuntime.installJob("metrics.job"), true, "exec-metrics", jobExecutionId);

        // The first run sends delta 100; the second sends delta 50 with total 150 and one new
        // event.
        read("exec-metrics", jobExecutionId, 100);
        activator.getCbpJob().run();
        read("exec-metrics", jobExecutionId, 50);
        activator.getCbpJob().run();

        // The second metrics request goes to /agent/metrics/cbp/ followed by the execution id,
        // with the agent's token in the Authorization header.
        TestAgent.Received last = agent.metricsOf(jobExecutionId).get(1);
        assertEquals("/agent/metrics/cbp/exec-metrics", last.path());
        assertEquals("token-1", last.authorization());
        JsonNode metric = lastMetric(agent, jobExecutionId);
        assertEquals(150, metric.get("inputBytes").asLong());
        assertEquals(50, metric.get("deltaInputBytes").asLong());
        assertEquals(1, metric.get("deltaEventCount").asLong());
        agent.stop();
    }

    @Test
    void disabledManagedJobReportsToBaseUrl() throws Exception {
        TestAgent agent = new TestAgent(false, false);
        TestRuntime.configureManaged(agent);
        String jobExecutionId = UUID.randomUUID().toString();
        // With enableCBP false no authorization is requested, and metrics go to the /cbp0 base
        // URL.
        startJob(TestRuntime.installJob("disabled.job"), false, "exec-disabled", jobExecutionId);

        read("exec-disabled", jobExecutionId, 10);
        activator.getCbpJob().run();

        assertEquals("/cbp0/exec-disabled", agent.metricsOf(jobExecutionId).get(0).path());
        assertTrue(agent.received.stream().noneMatch(r -> r.body().contains("exec-disabled") && r.path().endsWith("/auth")));
        agent.stop();
    }

    @Test
    void runningJobRefusedAtRenewalIsStopped() throws Exception {
        TestAgent agent = new TestAgent(false, true);
        TestRuntime.configureManaged(agent);
        Bundle job = TestRuntime.installJob("renewed.job");
        startJob(job, true, "exec-renewed", UUID.randomUUID().toString());

        // Running the metrics job renews the authorization; the refusal makes the listener stop
        // the running bundle.
        agent.authorized = false;
        activator.getCbpJob().run();
        awaitStopped(job);
        agent.stop();
    }

    @Test
    void expiredGracePeriodStopsTheJob() throws Exception {
        // a deadline that passes while its deployment is still deploying stops it, and the
        // enforce thread goes on
        Bundle deploying = TestRuntime.installJob("deploying.job");
        String deployingId = UUID.randomUUID().toString();
        CBPClient.registerDeployment(deployingId, new DeploymentProperties(true, true, "job", "b", "exec-deploying",
                deployingId, null, null, null, true, deploying.getSymbolicName(), deploying.getBundleId()));
        // A grace period of 0 puts the deadline at once, so the enforce task stops the bundle.
        GracePeriodManager.registerGracePeriodEnforceTask(0, "exec-deploying", deployingId, deploying.getBundleId());
        awaitStopped(deploying);

        TestAgent agent = new TestAgent(false, true);
        // A one-second deadline: the job is still ACTIVE just after start and is stopped soon
        // after the deadline passes, within await's 10 seconds.
        agent.graceSeconds = 1;
        TestRuntime.configureManaged(agent);
        Bundle job = TestRuntime.installJob("grace.job");
        startJob(job, true, "exec-grace", UUID.randomUUID().toString());

        assertEquals(Bundle.ACTIVE, job.getState());
        awaitStopped(job);
        agent.stop();
    }

    @Test
    void stoppedJobIsUndeployedAndItsFinalMetricSent() throws Exception {
        TestAgent agent = new TestAgent(false, true);
        TestRuntime.configureManaged(agent);
        String jobExecutionId = UUID.randomUUID().toString();
        Bundle job = TestRuntime.installJob("stopping.job");
        startJob(job, true, "exec-stopping", jobExecutionId);
        read("exec-stopping", jobExecutionId, 10);

        // what the job bundle does at stop
        DataReadTrackerSafeAPI.setExecutionId("exec-stopping", jobExecutionId, false);
        DataReadTrackerSafeAPI.sealCounter();
        DataReadTrackerSafeAPI.reset();
        // Stopping the bundle makes the listener mark the deployment as undeployed with
        // EXECUTION_SUCCESS, asynchronously, hence the await.
        job.stop();
        TestRuntime.await(() -> CBPClient.getDeploymentProperties(jobExecutionId).orElseThrow().isUndeployed());
        assertEquals(ExecutionStatus.EXECUTION_SUCCESS,
                CBPClient.getDeploymentProperties(jobExecutionId).orElseThrow().getExecutionStatus());

        // This run sends the final metric with its status and an end time, then drops the
        // deployment from the registry.
        activator.getCbpJob().run();
        JsonNode metric = lastMetric(agent, jobExecutionId);
        assertEquals("EXECUTION_SUCCESS", metric.get("executionStatus").asText());
        assertFalse(metric.get("endTime").isNull());
        assertTrue(CBPClient.getDeploymentProperties(jobExecutionId).isEmpty());
        agent.stop();
    }
}
