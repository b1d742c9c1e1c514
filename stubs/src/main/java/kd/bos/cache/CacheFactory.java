/*
 * Stand-in for the Kingdee Cosmic platform: hands out the named caches (one per region) and the temp file cache.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return caches.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
