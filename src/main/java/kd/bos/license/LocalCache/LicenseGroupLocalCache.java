/*
 * Node-local copy of the licence groups read by LicenseGroupUtil (group id string ->
 * LicenseGroupInfo with number, name and type). Cleared after groups are renamed or re-initialised.
 * The cache instance and every key carry the current account id, so a request context must be
 * bound on the calling thread. A getter returns null while never filled.
 */
package kd.bos.license.LocalCache;

import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.license.bean.LicenseGroupInfo;
import kd.bos.license.util.LicenseUtil;

public class LicenseGroupLocalCache {

    private static final CacheConfigInfo cacheConfig;
    static {
        cacheConfig = new CacheConfigInfo();
        cacheConfig.setTimeout(LicenseUtil.getLicenseLocalCacheTimeOut());
    }

    private static final String localCacheName = "LicenseGroupLocalCache";
    private static final String groupKeyPrefix = "LICENSE_GROUP_INFO";

    public static void clear() {
        getLocalCache().clear();
    }

    private static LocalMemoryCache getLocalCache() {
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                localCacheName, RequestContext.get().getAccountId(), cacheConfig);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, LicenseGroupInfo> get() {
        return (Map<String, LicenseGroupInfo>) getLocalCache().get(groupKeyPrefix + RequestContext.get().getAccountId());
    }

    /** Replaces the whole map. */
    public static void put(Map<String, LicenseGroupInfo> groups) {
        getLocalCache().put(groupKeyPrefix + RequestContext.get().getAccountId(), groups);
    }
}
