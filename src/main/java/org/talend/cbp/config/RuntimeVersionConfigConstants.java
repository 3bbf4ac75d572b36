/*
 * Holds the runtime version PID and the property names in it. The Activator listens on this PID
 * and passes the whole dictionary to RuntimeEnvironmentInfo.
 */
package org.talend.cbp.config;

public class RuntimeVersionConfigConstants {

    public static final String VERSION_PID = "org.talend.esb.command.version";

    public static final String VERSION_PID_ORIGINAL_VERSION = "original.version";

    public static final String VERSION_PID_PATCH_ID = "patch.ID";

    public static final String VERSION_PID_PATCH_VERSION = "patch.VERSION";

    /**
     * Private constructor to prevent instantiating.
     */
    private RuntimeVersionConfigConstants() {

    }

}
