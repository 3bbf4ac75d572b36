package org.talend.cbp.common;

/**
 * Final outcome of a pipeline execution; there are exactly two states.
 */
public enum ExecutionStatus {

    /**
     * Indicates whether the pipeline executed successfully
     */
    EXECUTION_SUCCESS,

    /**
     * Indicates whether the pipeline execution failed or not
     */
    EXECUTION_FAILED;
}
