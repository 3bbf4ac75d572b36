/*
 * Each scheduling source carries the lowercase string that AuthRequest sends in place of the
 * constant.
 */
package org.talend.cbp.client;

public enum SchedulingSource {
    MANAGED("managed"),
    UNMANAGED("unmanaged");

    final String value;

    SchedulingSource(String value) {
        this.value = value;
    }
}
