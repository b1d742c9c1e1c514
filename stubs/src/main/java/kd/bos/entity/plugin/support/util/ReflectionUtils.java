/*
 * Stand-in for the Kingdee Cosmic platform: reflection helpers.
 */
package kd.bos.entity.plugin.support.util;

import java.lang.reflect.AccessibleObject;

public class ReflectionUtils {

    public static void makeAccessible(AccessibleObject member) {
        member.setAccessible(true);
    }
}
