/*
 * Stand-in for the Kingdee Cosmic platform: null-safe string checks.
 */
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static String getEmpty() {
        return "";
    }
}
