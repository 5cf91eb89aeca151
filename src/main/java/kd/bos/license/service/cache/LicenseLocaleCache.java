/*
 * Node-local, per-account store of derived licence data that LicenseCache builds itself (for
 * example the KIT group -> modules map under LicenseCacheMrg.getLicenseGroupToModulesType()), and
 * of the product info entry dropped after a licence update. getCacheData returns null for an
 * absent key; remove and clear accept keys that were never stored. A request context must be bound.
 */
package kd.bos.license.service.cache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.license.util.LicenseUtil;

public class LicenseLocaleCache {

    private static final CacheConfigInfo cacheConfig;
    static {
        cacheConfig = new CacheConfigInfo();
        cacheConfig.setTimeout(LicenseUtil.getLicenseLocalCacheTimeOut());
    }

    private static final String localCacheName = "LicenseLocaleCache";

    public static void clear() {
        getLocalCache().clear();
    }

    private static LocalMemoryCache getLocalCache() {
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                localCacheName, RequestContext.get().getAccountId(), cacheConfig);
    }

    public static void cache(String key, Object value) {
        getLocalCache().put(key + RequestContext.get().getAccountId(), value);
    }

    public static Object getCacheData(String key) {
        return getLocalCache().get(key + RequestContext.get().getAccountId());
    }

    public static void remove(String key) {
        getLocalCache().remove(key + RequestContext.get().getAccountId());
    }
}
