/*
 * Checks which agent entries AgentConfig accepts from properties and how it builds their URLs, and
 * how PropertiesUtils reads non-negative integers with a default.
 */
package org.talend.cbp.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.talend.cbp.utils.PropertiesUtils;

class AgentConfigTest {

    /**
     * Arguments alternate key, value; URLs are sorted so the assertion does not depend on the
     * order getAgentList returns.
     */
    static List<String> urls(String... keyValues) {
        Properties props = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return AgentConfig.getAgentList(props).stream().map(agent -> agent.url("auth"))
                .sorted(Comparator.naturalOrder()).toList();
    }

    @Test
    void agentsNeedProtoHostAndPortAndHttps() {
        // Accepted: the unnumbered agent, with its proto trimmed but its case kept and path /x/
        // joined to auth without a double slash, and agent 3. Skipped: agent 4 without a port,
        // agent 5 using http, and the agentX key.
        assertEquals(List.of("HTTPS://a:1/x/auth", "https://b:2/auth"), urls(
                "cbp1.agent.proto", " HTTPS ", "cbp1.agent.host", "a", "cbp1.agent.port", "1", "cbp1.agent.path", "/x/",
                "cbp1.agent.3.proto", "https", "cbp1.agent.3.host", "b", "cbp1.agent.3.port", "2",
                // no port
                "cbp1.agent.4.proto", "https", "cbp1.agent.4.host", "c",
                // http is refused
                "cbp1.agent.5.proto", "http", "cbp1.agent.5.host", "d", "cbp1.agent.5.port", "4",
                "cbp1.agentX.host", "e"));
    }

    @Test
    void positiveIntProperties() {
        Properties props = new Properties();
        props.setProperty("zero", "0");
        props.setProperty("negative", "-5");
        props.setProperty("text", "ten");
        props.setProperty("spaced", " 12 ");
        // Despite the method name, zero is returned as given; negative, non-numeric and missing
        // values fall back to the default, and surrounding spaces are trimmed.
        assertEquals(0, PropertiesUtils.getPositiveIntProperty(props, "zero", 9));
        assertEquals(9, PropertiesUtils.getPositiveIntProperty(props, "negative", 9));
        assertEquals(9, PropertiesUtils.getPositiveIntProperty(props, "text", 9));
        assertEquals(9, PropertiesUtils.getPositiveIntProperty(props, "missing", 9));
        assertEquals(12, PropertiesUtils.getPositiveIntProperty(props, "spaced", 9));
    }
}
