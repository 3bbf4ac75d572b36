/*
 * Wraps each processor Camel passes to it so that the data-read tracker's thread-local execution
 * ID and job ID are set before the step runs and cleared afterwards. The async process method sets
 * the IDs, then either hands the exchange to an async target or runs a synchronous target inline
 * and completes the callback itself. All tracker calls go through DataReadTrackerSafeAPI, so a
 * missing tracker class does not fail the route.
 */
package org.talend.cbp.common;

import java.util.concurrent.CompletableFuture;

import org.apache.camel.AsyncCallback;
import org.apache.camel.AsyncProcessor;
import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.NamedNode;
import org.apache.camel.Processor;
import org.apache.camel.spi.InterceptStrategy;
import org.apache.camel.support.AsyncProcessorHelper;

public class DataReadTrackerStrategy extends AbstractTrackerIdentifier implements InterceptStrategy {

    public DataReadTrackerStrategy(String identifier, String secondaryIdentifier) {
        super(identifier, secondaryIdentifier);
    }

    @Override
    public Processor wrapProcessorInInterceptors(final CamelContext context, final NamedNode definition,
            final Processor target, final Processor nextTarget) throws Exception {
        return new AsyncProcessor() {

            @Override
            public CompletableFuture<Exchange> processAsync(Exchange exchange) {
                return null;
            }

            @Override
            public boolean process(final Exchange exchange, AsyncCallback callback) {
                try {
                    String jobId = getJobId(exchange);
                    // Set the identifier (execution ID, trigger name) for the current thread locally
                    DataReadTrackerSafeAPI.setExecutionId(getExecutionId(), jobId, true);
                    if (target instanceof AsyncProcessor) {
                        // An async target may finish on another thread, so the callback sets the
                        // IDs again before signalling completion and resets them afterwards.
                        return ((AsyncProcessor) target).process(exchange, new AsyncCallback() {
                            @Override
                            public void done(boolean doneSync) {
                                try {
                                    DataReadTrackerSafeAPI.setExecutionId(getExecutionId(), jobId, true);
                                    callback.done(doneSync);
                                } finally {
                                    DataReadTrackerSafeAPI.reset();
                                }
                            }
                        });
                    }

                    try {
                        target.process(exchange);
                        callback.done(true);
                        return true;
                    } catch (Exception e) {
                        // Failures from the target are stored on the exchange instead of being
                        // thrown, and the callback still completes synchronously with true.
                        exchange.setException(e);
                        callback.done(true);
                        return true;
                    }
                } catch (Exception e) {
                    exchange.setException(e);
                    callback.done(true);
                    return true;
                } finally {
                    // Runs on every return from this method, including right after handing the
                    // exchange to an async target.
                    DataReadTrackerSafeAPI.reset();
                }
            }

            @Override
            public void process(Exchange exchange) throws Exception {
                // The async process above sets the identifier, runs the target once and resets.
                AsyncProcessorHelper.process(this, exchange);
            }
        };
    }

}
