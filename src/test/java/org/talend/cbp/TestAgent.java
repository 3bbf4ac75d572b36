/*
 * Agent server for tests that records each authorization and metrics request in received. When
 * authorized is true, it answers an authorization with a fixed token and a grace-period deadline;
 * otherwise the base agent's own answer is used. Tests flip authorized and graceSeconds from their
 * own thread while server threads read them, hence the volatile fields.
 */
package org.talend.cbp;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.cbpagent.CbpAgent;

/**
 * The CBP agent stand-in, answering authorized while the test says so, and keeping what it gets.
 */
public class TestAgent extends CbpAgent {

    /**
     * For authorization requests the authorization header is not kept and is stored as null.
     */
    public record Received(String path, String authorization, String body) {
    }

    public volatile boolean authorized;

    public volatile long graceSeconds = 3600;

    /**
     * Copy-on-write because server threads append while the test thread filters and reads.
     */
    public final List<Received> received = new CopyOnWriteArrayList<>();

    public TestAgent(boolean https, boolean authorized) throws Exception {
        super(https, 0);
        this.authorized = authorized;
    }

    public String url() {
        // Always an http URL; tests against an https agent build their URLs from getPort instead.
        return "http://localhost:%s/agent".formatted(getPort());
    }

    public List<Received> metricsOf(String jobExecutionId) {
        // Keeps every non-/auth request whose body mentions the id, in arrival order.
        return received.stream().filter(r -> r.body().contains(jobExecutionId) && !r.path().endsWith("/auth")).toList();
    }

    @Override
    protected void authorize(HttpExchange exchange, String body) throws IOException {
        received.add(new Received(exchange.getRequestURI().getPath(), null, body));
        if (!authorized) {
            super.authorize(exchange, body);
            return;
        }
        // gracePeriod is an absolute deadline in epoch seconds: if the clock reads 1,000,000 s and
        // graceSeconds is 3600, the agent sends 1003600.
        byte[] answer = "{\"authorizationToken\":\"token-1\",\"gracePeriod\":%s}"
                .formatted(System.currentTimeMillis() / 1000 + graceSeconds).getBytes();
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
    }

    @Override
    protected void accept(HttpExchange exchange, String body) throws IOException {
        received.add(new Received(exchange.getRequestURI().getPath(),
                exchange.getRequestHeaders().getFirst("Authorization"), body));
        super.accept(exchange, body);
    }
}
