/*
 * Checks the unmanaged handler's failover: authorization URLs are tried in list order, the agent
 * that answers is kept for later calls, and an ERROR carries one suppressed cause per failed
 * agent.
 */
package org.talend.cbp.client.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.talend.cbp.TestAgent;
import org.talend.cbp.client.model.AuthResponse;
import org.talend.cbp.client.model.AuthStatus;
import org.talend.cbp.model.MultiCBPException;

class UnmanagedDeploymentHandlerTest {

    /**
     * Binds port 0 to get a free port, then closes it, so the URL points at a port with nothing
     * listening.
     */
    static String downUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:%s/agent/auth".formatted(socket.getLocalPort());
        }
    }

    static AuthResponse authorize(List<String> urls) {
        // try-with-resources closes the handler after its single call.
        try (UnmanagedDeploymentHandler handler = new UnmanagedDeploymentHandler(urls, List.of(), 2, 2)) {
            return handler.authorizeDeployment("e1", 7, "{}");
        }
    }

    @Test
    void failsOverInOrderAndKeepsTheAgentThatAnswered() throws Exception {
        TestAgent first = new TestAgent(false, true);
        TestAgent second = new TestAgent(false, true);
        try (UnmanagedDeploymentHandler handler = new UnmanagedDeploymentHandler(
                List.of(downUrl(), first.url() + "/auth", second.url() + "/auth"), List.of(), 2, 2)) {
            assertEquals(AuthStatus.AUTHORIZED, handler.authorizeDeployment("e1", 7, "{}").getStatus());
            assertEquals(AuthStatus.AUTHORIZED, handler.authorizeDeployment("e1", 7, "{}").getStatus());
        }
        // Two requests at the first agent and none at the second show that the second call went
        // straight to the agent that had answered before.
        assertEquals(2, first.received.size());
        assertTrue(second.received.isEmpty());
        first.stop();
        second.stop();
    }

    @Test
    void errorsWhenEveryAgentFailsOrNoneIsSet() throws Exception {
        AuthResponse allFailed = authorize(List.of(downUrl(), downUrl()));
        assertEquals(AuthStatus.ERROR, allFailed.getStatus());
        // Each down URL adds one suppressed exception, which gives two here.
        assertEquals(MultiCBPException.class, allFailed.getException().getClass());
        assertEquals(2, allFailed.getException().getSuppressed().length);

        // An empty URL list fails without any request being made.
        AuthResponse noneSet = authorize(List.of());
        assertEquals(AuthStatus.ERROR, noneSet.getStatus());
        assertTrue(noneSet.getException().getMessage().startsWith("No available agent URL"));
    }
}
