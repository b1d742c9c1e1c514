/*
 * Stand-in for the Kingdee Cosmic platform: a null-safe emptiness check.
 */
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
