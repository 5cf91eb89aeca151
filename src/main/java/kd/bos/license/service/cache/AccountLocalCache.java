/*
 * The frame the module's node-local cache holders share, after LicenseBitMapLocalCache: one local
 * memory cache per holder name and account, with the licence local-cache timeout, and every key
 * suffixed with the current account id, so a request context must be bound on the calling thread.
 * get returns null for an absent key; remove and clear accept keys that were never stored.
 */
package kd.bos.license.service.cache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.license.util.LicenseUtil;

public class AccountLocalCache {

    private static final CacheConfigInfo cacheConfig;
    static {
        cacheConfig = new CacheConfigInfo();
        cacheConfig.setTimeout(LicenseUtil.getLicenseLocalCacheTimeOut());
    }

    private final String localCacheName;

    public AccountLocalCache(String localCacheName) {
        this.localCacheName = localCacheName;
    }

    private LocalMemoryCache getLocalCache() {
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                localCacheName, RequestContext.get().getAccountId(), cacheConfig);
    }

    public Object get(String key) {
        return getLocalCache().get(key + RequestContext.get().getAccountId());
    }

    public void put(String key, Object value) {
        getLocalCache().put(key + RequestContext.get().getAccountId(), value);
    }

    public void remove(String key) {
        getLocalCache().remove(key + RequestContext.get().getAccountId());
    }

    public void clear() {
        getLocalCache().clear();
    }
}
