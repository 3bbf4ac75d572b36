/*
 * Stand-in for the CBP agent, the licence and billing server that the bundle calls. It is not
 * rebuilt: it refuses every authorization (HTTP 403) and accepts and prints every metric.
 * Usage: java -jar cbp-agent-stub.jar http|https PORT (https takes the javax.net.ssl.keyStore
 * system properties). It listens on loopback only.
 */
package stub.cbpagent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

public class CbpAgent {

    private final HttpServer server;

    public CbpAgent(boolean https, int port) throws IOException, GeneralSecurityException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (https) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        CbpAgent agent = new CbpAgent("https".equals(args[0]), Integer.parseInt(args[1]));
        System.out.printf("CBP agent stand-in listening on %s://127.0.0.1:%s%n", args[0], agent.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().endsWith("/auth")) {
                System.out.printf("auth %s %s%n", exchange.getRequestURI(), body);
                authorize(exchange, body);
            } else {
                System.out.printf("metric %s Authorization: %s %s%n", exchange.getRequestURI(),
                        exchange.getRequestHeaders().getFirst("Authorization"), body);
                accept(exchange, body);
            }
        }
    }

    protected void authorize(HttpExchange exchange, String body) throws IOException {
        exchange.sendResponseHeaders(403, -1);
    }

    protected void accept(HttpExchange exchange, String body) throws IOException {
        exchange.sendResponseHeaders(204, -1);
    }
}
