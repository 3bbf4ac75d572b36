/*
 * Handles managed deployments: it stores the agent URLs it was built with and sends metrics and
 * authorization requests through the base class. Failures are turned into a false return or a
 * status-carrying AuthResponse, so neither public method lets an exception escape.
 */
package org.talend.cbp.client.handlers;

import org.apache.hc.client5.http.HttpHostConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.cbp.client.model.AuthResponse;
import org.talend.cbp.client.model.AuthStatus;

public class ManagedDeploymentHandler extends AbstractDeploymentHandler {

    private static final Logger log = LoggerFactory.getLogger(ManagedDeploymentHandler.class);

    private final String cbp0AgentMetricsUrl;
    private final String cbp1AgentAuthUrl;
    private final String cbp1AgentMetricsUrl;

    public ManagedDeploymentHandler(String cbp0AgentMetricsUrl, String cbp1AgentAuthUrl, String cbp1AgentMetricsUrl,
                                    int timeoutConnect, int timeoutRead) {
        super(timeoutConnect, timeoutRead);
        this.cbp0AgentMetricsUrl = cbp0AgentMetricsUrl;
        this.cbp1AgentAuthUrl = cbp1AgentAuthUrl;
        this.cbp1AgentMetricsUrl = cbp1AgentMetricsUrl;
    }

    /**
     * The target URL comes from the caller, not from the stored fields. Any failure, including a
     * non-2xx reply, is logged with its message only and returns false.
     */
    public boolean sendDeploymentCounter(String url, String executionId, String jsonInputString, String authHeader) {
        try {
            return sendMetricsRequest(url, executionId, jsonInputString, authHeader);
        } catch (Exception e) {
            log.debug("Error while sending metrics for the managed deployment with execution Id {} to the CBP agent at {}: {}",
                    executionId, url, e.getMessage());
            return false;
        }
    }

    /**
     * Posts to the stored CBP1 auth URL. A connection refusal maps to UNREACHABLE. Anything else,
     * such as a timeout or a status other than 2xx, 401 or 403, maps to ERROR. The narrower catch
     * must come first, or the general catch would absorb it.
     */
    public AuthResponse authorizeDeployment(String executionId, long bundleId, String jsonInputString) {
        try {
            return sendAuthRequest(cbp1AgentAuthUrl, jsonInputString, executionId, bundleId);
        }
        catch (HttpHostConnectException e) {
            return AuthResponse.builder()
                    .status(AuthStatus.UNREACHABLE)
                    .exception(getFailedToSendRequestException(cbp1AgentAuthUrl, e))
                    .build();
        }
        catch (Exception e) {
            return AuthResponse.builder()
                    .status(AuthStatus.ERROR)
                    .exception(getFailedToSendRequestException(cbp1AgentAuthUrl, e))
                    .build();
        }
    }

    public String getCbp0AgentMetricsUrl() {
        return cbp0AgentMetricsUrl;
    }

    public String getCbp1AgentAuthUrl() {
        return cbp1AgentAuthUrl;
    }

    public String getCbp1AgentMetricsUrl() {
        return cbp1AgentMetricsUrl;
    }
}
