/*
 * Reads typed values from Dictionary or Properties maps, falling back to the caller's default when
 * a key is absent or its value is unusable.
 */
package org.talend.cbp.utils;

import java.util.Dictionary;
import java.util.Objects;
import java.util.Properties;

public class PropertiesUtils {

    /**
     * A non-null value is converted with its toString, and a null value gives the default.
     */
    public static String getString(Dictionary<String, ?> properties, String configKey, String defaultValue) {
        return Objects.toString(properties.get(configKey), defaultValue);
    }

    public static int getPositiveIntProperty(Dictionary<String, ?> properties, String configKey, int defaultValue) {
        return getPositiveInt(String.valueOf(properties.get(configKey)), defaultValue);
    }

    public static int getPositiveIntProperty(Properties properties, String configKey, int defaultValue) {
        return getPositiveInt(String.valueOf(properties.get(configKey)), defaultValue);
    }

    /**
     * A missing key arrives here as the text "null", which fails to parse and yields the default.
     * Zero is accepted but negatives are not, so " 7 " gives 7 and "-3" gives the default.
     */
    private static int getPositiveInt(String intAsString, int defaultValue) {
        try {
            int value = Integer.parseInt(String.valueOf(intAsString).trim());
            return value >= 0 ? value : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private PropertiesUtils() {
    }
}
