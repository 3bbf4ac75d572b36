package org.talend.cbp.logging;

public enum DeploymentAuthAction {
    START("start"), CONTINUE_RUNNING("continue running"), CLEAR_ITSELF_FROM_CACHES("clear itself from the caches");

    /**
     * Phrase that ends authorization failure messages, after "cannot get authorization to".
     */
    public final String value;

    // Constructor to associate strings with the enum constants
    DeploymentAuthAction(String value) {
        this.value = value;
    }
}
