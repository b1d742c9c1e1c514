/*
 * Stand-in for the Kingdee Cosmic platform: a named distributed cache, here an in-memory map whose entries
 * expire after their timeout in seconds.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return entry[0];
    }

    public void put(String key, String value, int timeoutSeconds) {
        entries.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
