/*
 * Runs a Camel route whose steps read data while the tracking intercept strategy and
 * DataReadTrackerProcessor are in place. It then checks that the reads counted under the route's
 * execution and job ids are sent as one metric to the managed base URL.
 */
package org.talend.cbp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.camel.CamelContext;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.support.DefaultExchange;
import org.junit.jupiter.api.Test;
import org.talend.cbp.TestAgent;
import org.talend.cbp.TestRuntime;
import org.talend.cbp.client.CBPClientProvider;

class RouteTrackingTest {

    @Test
    void routeStepsCountUnderTheRouteIdentifier() throws Exception {
        // An unauthorized agent still accepts metrics, and configureManaged sets baseUrl to its
        // /cbp0 path.
        TestAgent agent = new TestAgent(false, false);
        TestRuntime.configureManaged(agent);
        AtomicInteger readerRuns = new AtomicInteger();
        // Adds the body length as bytes read and counts how often the step runs, to prove that
        // interception does not run it twice.
        Processor reader = exchange -> {
            readerRuns.incrementAndGet();
            DataReadTrackerSafeAPI.add(exchange.getIn().getBody(String.class).length());
        };
        DataReadTrackerStrategy strategy = new DataReadTrackerStrategy("exec-route", "job-route");
        try (CamelContext camel = new DefaultCamelContext()) {
            camel.getCamelContextExtension().addInterceptStrategy(strategy);
            camel.addRoutes(new RouteBuilder() {
                @Override
                public void configure() {
                    // The tracker processor comes first, so the reader step runs with the route's
                    // ids set.
                    from("direct:in").process(new DataReadTrackerProcessor("exec-route", "job-route")).process(reader);
                }
            });
            camel.start();
            // Bodies of 5 and 3 characters give the 8 bytes and 2 events asserted at the end.
            camel.createProducerTemplate().sendBody("direct:in", "12345");
            camel.createProducerTemplate().sendBody("direct:in", "123");
            // read after the route, on the same thread: counts under none
            DataReadTrackerSafeAPI.add(1000);
            assertEquals(2, readerRuns.get());

            // the wrapped step called on its own runs once as well
            DefaultExchange exchange = new DefaultExchange(camel);
            exchange.getIn().setBody("");
            // Calling the wrapped step directly with an empty body runs the reader once more but
            // adds 0 bytes, which leaves the total at 8.
            strategy.wrapProcessorInInterceptors(camel, null, reader, null).process(exchange);
            assertEquals(3, readerRuns.get());
        }

        // Sends the tracked counter through the current client; with this configuration the metric
        // goes to /cbp0 followed by the execution id.
        CBPClientProvider.execute(DataReadTrackerSafeAPI::sendCounter);
        JsonNode metric = new ObjectMapper().readTree(agent.metricsOf("job-route").get(0).body());
        assertEquals("/cbp0/exec-route", agent.metricsOf("job-route").get(0).path());
        assertEquals(8, metric.get("inputBytes").asLong());
        assertEquals(2, metric.get("eventCount").asLong());
        agent.stop();
    }
}
