package org.talend.cbp.common;

import org.apache.camel.Exchange;

/**
 * The identifier (execution id) and secondary identifier (job id) that route data is tracked
 * under.
 */
public abstract class AbstractTrackerIdentifier {

    private String identifier;

    private String secondaryIdentifier;

    protected AbstractTrackerIdentifier() {
    }

    protected AbstractTrackerIdentifier(String identifier, String secondaryIdentifier) {
        this.identifier = identifier;
        this.secondaryIdentifier = secondaryIdentifier;
    }

    public String getExecutionId() {
        return identifier;
    }

    public String getJobId() {
        return secondaryIdentifier;
    }

    /**
     * The job id that DataReadTrackerProcessor stored in the exchange, else this one's.
     */
    public String getJobId(Exchange exchange) {
        String jobId = exchange.getProperty("__internalJobId", String.class);
        return jobId != null ? jobId : getJobId();
    }
}
