/*
 * Carries the job authorization request sent to a CBP agent as JSON, and Jackson omits any null
 * component. The secondary constructor stores the scheduling source as its string value and fills
 * customTag from the runtime environment.
 */
package org.talend.cbp.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.talend.cbp.runtime.RuntimeEnvironmentInfo;

/**
 * The request object sent to a CBP agent to authorize a job.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record AuthRequest(
        boolean isRootJob, String studioBuildId, String executionId, String jobExecutionId, 
        String schedulingSource, String customTag){
    public AuthRequest(boolean isRootJob, String studioBuildId, String executionId, String jobExecutionId, SchedulingSource schedulingSource) {
        this(isRootJob, studioBuildId, executionId, jobExecutionId, schedulingSource.value, RuntimeEnvironmentInfo.getCustomTag());
    }
}
