/*
 * Unchecked exception. When built from an AuthCheck it takes that check's exception message, which
 * is null for the shared constants.
 */
package org.talend.cbp.model;

public class CBPException extends RuntimeException {

    public CBPException(AuthCheck authCheck) {
        super(authCheck.exceptionMessage());
    }

    public CBPException(String message) {
        super(message);
    }

    public CBPException(String message, Throwable cause) {
        super(message, cause);
    }

}
