/*
 * Receives the CBP token response; Lombok generates the accessors, and JSON fields the class does
 * not declare are ignored when it is read.
 */
package org.talend.cbp.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Response carrying the CBP authorization token.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthResponse {

    private String authorizationToken;
    private String metricsCertificate;
    private Long gracePeriod;

}
