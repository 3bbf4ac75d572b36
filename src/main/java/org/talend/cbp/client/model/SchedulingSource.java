/*
 * Marks a run as managed or unmanaged, and value is the string sent in AuthRequest.
 */
package org.talend.cbp.client.model;

public enum SchedulingSource {
    MANAGED("managed"),
    UNMANAGED("unmanaged");

    public final String value;

    private SchedulingSource(String value) {
        this.value = value;
    }
}
