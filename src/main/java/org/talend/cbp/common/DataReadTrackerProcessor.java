package org.talend.cbp.common;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

public class DataReadTrackerProcessor extends AbstractTrackerIdentifier implements Processor {

    public DataReadTrackerProcessor() {
    }

    public DataReadTrackerProcessor(String identifier, String secondaryIdentifier) {
        super(identifier, secondaryIdentifier);
    }

    @Override
    public void process(Exchange exchange) throws Exception {
        String jobId = getJobId();
        // Set the identifier (execution ID, trigger name) for the current thread locally
        DataReadTrackerSafeAPI.setExecutionId(getExecutionId(), jobId, true);
        // Stash the job ID in the exchange properties
        exchange.setProperty("__internalJobId", jobId);
        // Register a zero data volume
        DataReadTrackerSafeAPI.add(0);
        // Increment event
        DataReadTrackerSafeAPI.incrementEventCounter();
    }
}
