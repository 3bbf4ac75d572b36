package org.talend.cbp.common;

/**
 * Kind of the deployed artifact; the value is what goes out as jobType.
 */
public enum JobType {
    JOB("job"),
    DATA_SERVICE("dataService");

    private final String value;

    JobType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
