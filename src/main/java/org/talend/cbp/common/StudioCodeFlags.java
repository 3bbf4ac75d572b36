package org.talend.cbp.common;

/**
 * This class is used to define the different
 * flags passed in the generated jar
 */
public class StudioCodeFlags {

    /**
     * Each constant is a complete command-line argument, with the "=true" value included.
     */
    public static final String SEAL_COUNTERS = "--sealCounters=true";

    public static final String SKIP_CBP_AUTH = "--skipCBPAuth=true";

    public static final String IS_SOAP_SERVICE = "--isSOAPService=true";

    private StudioCodeFlags() {

    }

}
