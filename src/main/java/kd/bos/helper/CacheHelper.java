/*
 * Creates one distributed sessionless cache, with the CTS cache name and a (true, true) HA policy,
 * when the class loads.
 */
package kd.bos.helper;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.common.constant.MetaDataConst;

public class CacheHelper {
    private static DistributeSessionlessCache distributeCache = null;

    static {
        distributeCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(MetaDataConst.CTS_CACHE_NAME,
                new DistributeCacheHAPolicy(true,true));
    }

    /**
     * Returns the same instance on every call, so callers share its keys.
     */
    public static DistributeSessionlessCache getIntlTermCache() {
        return distributeCache;
    }
}
