/*
 * Holds process-wide runtime facts: a custom tag read from the environment and the JVM vendor and
 * version, all captured once when the class loads, plus a runtime version string built from a
 * configuration dictionary. getRuntimeVersion returns null until handleRuntimeVersionConfig has
 * received a non-blank original version. The version sits in a volatile static so that a value set
 * by one thread is seen by readers on other threads.
 */
package org.talend.cbp.runtime;

import com.google.common.annotations.VisibleForTesting;

import java.util.Dictionary;

import org.apache.commons.lang3.StringUtils;
import org.talend.cbp.config.RuntimeVersionConfigConstants;
import org.talend.cbp.utils.PropertiesUtils;

public class RuntimeEnvironmentInfo {

    @VisibleForTesting
    static final String CUSTOM_TAG = System.getenv("CUSTOM_TAG");

    @VisibleForTesting
    static final String JAVA_VENDOR = System.getProperty("java.vendor");

    @VisibleForTesting
    static final String JAVA_VERSION = System.getProperty("java.version");

    public static String getCustomTag() {
        return CUSTOM_TAG;
    }

    public static String getJavaVendor() {
        return JAVA_VENDOR;
    }

    public static String getJavaVersion() {
        return JAVA_VERSION;
    }

    // Either "${original.version}", "${original.version}_${patch.ID}" or "${original.version}_${patch.ID}-${patch.VERSION}"
    private static volatile String runtimeVersion;

    /**
     * Leaves the previous version in place when the original version is blank or absent. The patch
     * version is consulted only when a patch ID is present. For example, original " 8.0 ", patch
     * ID "P1" and patch version " 2" give "8.0_P1-2", while a blank patch ID gives just "8.0".
     */
    public static void handleRuntimeVersionConfig(Dictionary<String, ?> props) {
        String originalVersion = PropertiesUtils.getString(props, RuntimeVersionConfigConstants.VERSION_PID_ORIGINAL_VERSION, null);
        if (StringUtils.isNotBlank(originalVersion)) {
            originalVersion = originalVersion.trim();
            String patchId = PropertiesUtils.getString(props, RuntimeVersionConfigConstants.VERSION_PID_PATCH_ID, null);
            if (StringUtils.isNotBlank(patchId)) {
                patchId = patchId.trim();
                String patchVersion = PropertiesUtils.getString(props, RuntimeVersionConfigConstants.VERSION_PID_PATCH_VERSION, null);
                if (StringUtils.isNotBlank(patchVersion)) {
                    runtimeVersion = "%s_%s-%s".formatted(originalVersion, patchId, patchVersion.trim());
                } else {
                    runtimeVersion = "%s_%s".formatted(originalVersion, patchId);
                }
            } else {
                runtimeVersion = originalVersion;
            }
        }
    }

    private RuntimeEnvironmentInfo() {
    }

    public static String getRuntimeVersion() {
        return runtimeVersion;
    }
}
