package kd.bos.helper;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

public class CacheHelper {
    private static DistributeSessionlessCache distributeCache = null;

    static {
        distributeCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("IntlTerm",
                new DistributeCacheHAPolicy(true,true));
    }

    public static DistributeSessionlessCache getIntlTermCache() {
        return distributeCache;
    }
}
