/*
 * Holds the fields of a CBP authorization-token request, serialized to JSON with null fields
 * omitted; a second constructor accepts a SchedulingSource and stores its string value.
 */
package org.talend.cbp.client;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.NonNull;

/**
 * Request for CBP authorization token.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record AuthRequest(String executionId,
                          String studioBuildId,
                          String customTag,
                          String jobExecutionId,
                          Boolean isRootJob,
                          String schedulingSource) {

    public AuthRequest(String executionId,
                       String studioBuildId,
                       String customTag,
                       String jobExecutionId,
                       Boolean isRootJob,
                       @NonNull SchedulingSource schedulingSource) {
        // Lombok's @NonNull rejects a null source with an exception before its value is read.
        this(executionId, studioBuildId, customTag, jobExecutionId, isRootJob, schedulingSource.value);
    }
}
