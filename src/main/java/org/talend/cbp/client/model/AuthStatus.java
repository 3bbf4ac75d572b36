/*
 * Lists the possible outcomes of a deployment authorization attempt.
 */
package org.talend.cbp.client.model;

public enum AuthStatus {
    
    AUTHORIZED, UNAUTHORIZED, UNREACHABLE, ERROR
}
