package org.talend.cbp.model;

import java.util.List;

public class MultiCBPException extends CBPException {

    /**
     * Constructor letting to encapsulate several exceptions while keeping them in the stack trace
     *
     * @param message exception message
     * @param causes collection of exceptions that caused this one
     */
    public MultiCBPException(String message, List<CBPException> causes) {
        super(message);
        // Each cause is kept as a suppressed exception so all appear in the stack trace.
        causes.forEach(this::addSuppressed);
    }
}
