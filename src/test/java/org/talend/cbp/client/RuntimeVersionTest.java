/*
 * Checks how the runtime version string is built from the version configuration, and that it
 * appears together with the Java version and the scheduling source in a serialized metric.
 */
package org.talend.cbp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talend.cbp.TestRuntime;
import org.talend.cbp.internal.Activator;
import org.talend.cbp.model.DeploymentProperties;
import org.talend.cbp.runtime.RuntimeEnvironmentInfo;

class RuntimeVersionTest {

    /**
     * The version is static state in RuntimeEnvironmentInfo, so each call builds on the previous
     * ones; the last assertion in versionFormat relies on this.
     */
    static String versionOf(Map<String, String> config) {
        RuntimeEnvironmentInfo.handleRuntimeVersionConfig(new Hashtable<>(config));
        return RuntimeEnvironmentInfo.getRuntimeVersion();
    }

    @Test
    void versionConfigShowsInTheMetricJson() throws Exception {
        // Starting the Activator registers the ManagedService for the version PID used below.
        Activator activator = new Activator();
        activator.start(TestRuntime.CONTEXT);
        try {
            TestRuntime.managedService("org.talend.esb.command.version").updated(new Hashtable<>(
                    Map.of("original.version", "8.0.1", "patch.ID", "R2026-11", "patch.VERSION", "3")));

            DeploymentProperties props = new DeploymentProperties(true, true, "job", "build-1", "e1", "j1",
                    "8.0.1", "8.0", "20261201", true, "job.bundle", 42);
            // Serialized with Jackson and parsed back, so the assertions check the field names
            // that the getters actually produce.
            JsonNode json = new ObjectMapper().readTree(new ObjectMapper().writeValueAsString(
                    CBPClient.getCBPMetric("e1", "j1", props, 10, 2)));
            // Format: the original version, then _ and the patch ID, then - and the patch VERSION.
            assertEquals("8.0.1_R2026-11-3", json.get("runtimeVersion").asText());
            assertEquals(System.getProperty("java.version"), json.get("javaVersion").asText());
            // The deployment is managed, so schedulingSource is serialized as "managed".
            assertEquals("managed", json.get("schedulingSource").asText());
        } finally {
            activator.stop(TestRuntime.CONTEXT);
        }
    }

    @Test
    void versionFormat() {
        // Surrounding spaces are trimmed.
        assertEquals("8.0.1", versionOf(Map.of("original.version", " 8.0.1 ")));
        // A blank patch VERSION is dropped, leaving only _P1 after trimming.
        assertEquals("8.0.1_P1", versionOf(Map.of("original.version", "8.0.1", "patch.ID", "P1 ", "patch.VERSION", " ")));
        assertEquals("8.0.1_P1-2", versionOf(Map.of("original.version", "8.0.1", "patch.ID", "P1", "patch.VERSION", "2")));
        // a blank original version keeps the last one
        assertEquals("8.0.1_P1-2", versionOf(Map.of("original.version", " ", "patch.ID", "P9")));
    }
}
