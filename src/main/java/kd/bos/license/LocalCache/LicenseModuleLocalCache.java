/*
 * Node-local copy of the licence modules read by LicenseModuleUtil from t_lic_module: module
 * number -> name and module number -> id string.
 * The cache instance and every key carry the current account id, so a request context must be
 * bound on the calling thread. A getter returns null while never filled.
 */
package kd.bos.license.LocalCache;

import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.license.util.LicenseUtil;

public class LicenseModuleLocalCache {

    private static final CacheConfigInfo cacheConfig;
    static {
        cacheConfig = new CacheConfigInfo();
        cacheConfig.setTimeout(LicenseUtil.getLicenseLocalCacheTimeOut());
    }

    private static final String localCacheName = "LicenseModuleLocalCache";
    private static final String nameKeyPrefix = "LICENSE_MODULE_NUM_NAME";
    private static final String idKeyPrefix = "LICENSE_MODULE_NUM_ID";

    public static void clear() {
        getLocalCache().clear();
    }

    private static LocalMemoryCache getLocalCache() {
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                localCacheName, RequestContext.get().getAccountId(), cacheConfig);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> getNumToName() {
        return (Map<String, String>) getLocalCache().get(nameKeyPrefix + RequestContext.get().getAccountId());
    }

    public static void putNumToName(Map<String, String> numToName) {
        getLocalCache().put(nameKeyPrefix + RequestContext.get().getAccountId(), numToName);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> getNumToId() {
        return (Map<String, String>) getLocalCache().get(idKeyPrefix + RequestContext.get().getAccountId());
    }

    public static void putNumToId(Map<String, String> numToId) {
        getLocalCache().put(idKeyPrefix + RequestContext.get().getAccountId(), numToId);
    }
}
