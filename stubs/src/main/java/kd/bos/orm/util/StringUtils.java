/*
 * Stand-in for the Kingdee Cosmic platform: null-safe string checks.
 */
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
