/*
 * Node-local copy of user bitmap indexes found by UserIndexUtil (user id -> UserIndex). It only
 * holds rows that were found: indexes are allocated on other nodes too, so a miss must be read from
 * the database, never answered from here.
 * The cache instance and every key carry the current account id, so a request context must be
 * bound on the calling thread. A getter returns null while never filled.
 */
package kd.bos.license.LocalCache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.license.bean.UserIndex;
import kd.bos.license.util.LicenseUtil;

public class UserIndexLocalCache {

    private static final CacheConfigInfo cacheConfig;
    static {
        cacheConfig = new CacheConfigInfo();
        cacheConfig.setTimeout(LicenseUtil.getLicenseLocalCacheTimeOut());
    }

    private static final String localCacheName = "UserIndexLocalCache";
    private static final String indexKeyPrefix = "LICENSE_USER_INDEX";

    public static void clear() {
        getLocalCache().clear();
    }

    private static LocalMemoryCache getLocalCache() {
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                localCacheName, RequestContext.get().getAccountId(), cacheConfig);
    }

    @SuppressWarnings("unchecked")
    public static Map<Long, UserIndex> get() {
        return (Map<Long, UserIndex>) getLocalCache().get(indexKeyPrefix + RequestContext.get().getAccountId());
    }

    /** Merges the given rows into a copy of the stored map, so readers never see it change. */
    public static void put(Map<Long, UserIndex> userIndexes) {
        Map<Long, UserIndex> stored = get();
        Map<Long, UserIndex> all = stored == null ? new HashMap<>(userIndexes.size()) : new HashMap<>(stored);
        all.putAll(userIndexes);
        getLocalCache().put(indexKeyPrefix + RequestContext.get().getAccountId(), all);
    }
}
