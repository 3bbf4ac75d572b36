/*
 * Builds agent endpoints from flat properties. getAgentList groups keys of the form
 * cbp1.agent[.N].proto|host|port|path by index, and drops entries that lack proto, host or port or
 * that do not use https. url joins the kept fields into a request address.
 */
package org.talend.cbp.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@ToString
@EqualsAndHashCode
public class AgentConfig {
    private static final Logger log = LoggerFactory.getLogger(AgentConfig.class);

    /**
     * Index used for keys without a number, such as cbp1.agent.host, so unnumbered keys form one
     * entry of their own.
     */
    private static final Integer DEFAULT_AGENT_INDEX = Integer.MAX_VALUE;

    private String agentProto;
    private String agentHost;
    private String agentPort;
    private String agentPath;

    public String url(String pathSegment) {
        String agentPathSegmentSeparator = String.valueOf(agentPath).endsWith("/") ? "" : "/";

        return agentProto + "://" + agentHost + ":" + agentPort + StringUtils.defaultString(agentPath) + agentPathSegmentSeparator + pathSegment;
    }

    public static List<AgentConfig> getAgentList(Properties properties) {
        Pattern agentPattern = Pattern.compile("^cbp1\\.agent(\\.(\\d+))?\\.(proto|host|port|path)$");
        Map<Integer, AgentConfig> map = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            Matcher m = agentPattern.matcher(name);
            if (m.matches()) {
                String index = m.group(2);
                Integer agentIndex;
                if (index == null) {
                    agentIndex = DEFAULT_AGENT_INDEX;
                } else {
                    // A digit group beyond int range makes parseInt throw NumberFormatException
                    // out of getAgentList.
                    agentIndex = Integer.parseInt(index);
                }

                String type = m.group(3);
                String value = StringUtils.trim(properties.getProperty(name));

                // The entry is created by the first key seen for an index; its other fields fill
                // in as further keys arrive, in any order.
                AgentConfig agentConfig = map.computeIfAbsent(agentIndex, k -> new AgentConfig());
                switch (type) {
                case "proto":
                    agentConfig.agentProto = value;
                    break;
                case "host":
                    agentConfig.agentHost = value;
                    break;
                case "port":
                    agentConfig.agentPort = value;
                    break;
                case "path":
                    agentConfig.agentPath = value;
                    break;
                default:
                    // nop
                }
            }
        }
        List<AgentConfig> list = new ArrayList<>();
        // Iteration follows HashMap order, so the list is not guaranteed to be sorted by index.
        for (Map.Entry<Integer, AgentConfig> entry : map.entrySet()) {
            AgentConfig agentConfig = entry.getValue();
            if (!agentConfig.isValid()) {
                log.warn("AgentConfig {} ({}) ignored because of missing required properties: proto, host, port",
                        entry.getKey(),
                        agentConfig);
                continue;
            }
            // The comparison ignores case, so HTTPS is kept and http is dropped.
            if (!"https".equalsIgnoreCase(agentConfig.agentProto)) {
                log.warn("AgentConfig {} ({}) ignored because http is not supported for unmanaged deployments",
                        entry.getKey(),
                        agentConfig);
                continue;
            }
            list.add(agentConfig);
        }
        return list;
    }

    /**
     * Path is optional; a whitespace-only proto, host or port counts as missing.
     */
    private boolean isValid() {
        return StringUtils.isNotBlank(agentProto) && StringUtils.isNotBlank(agentHost) && StringUtils.isNotBlank(
                agentPort);
    }
}
