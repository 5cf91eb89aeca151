/*
 * Node-local copy of the valid gray feature schemes read by LicenseGrayFeatureUtil (scheme
 * number -> GrayFeatureScheme). clear() runs after schemes are re-imported, so it also drops the
 * scheme-management maps of LicenseGrayLocalCache, which are built from the same schemes.
 * The cache instance and every key carry the current account id, so a request context must be
 * bound on the calling thread. A getter returns null while never filled.
 */
package kd.bos.license.LocalCache;

import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.license.bean.gray.GrayFeatureScheme;
import kd.bos.license.service.cache.LicenseGrayLocalCache;
import kd.bos.license.util.LicenseUtil;

public class GrayFeatureLocalCache {

    private static final CacheConfigInfo cacheConfig;
    static {
        cacheConfig = new CacheConfigInfo();
        cacheConfig.setTimeout(LicenseUtil.getLicenseLocalCacheTimeOut());
    }

    private static final String localCacheName = "GrayFeatureLocalCache";
    private static final String schemeKeyPrefix = "LICENSE_GRAY_FEATURE_SCHEME";

    public static void clear() {
        getLocalCache().clear();
        LicenseGrayLocalCache.removeGrayFeatureScheme();
    }

    private static LocalMemoryCache getLocalCache() {
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                localCacheName, RequestContext.get().getAccountId(), cacheConfig);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, GrayFeatureScheme> get() {
        return (Map<String, GrayFeatureScheme>) getLocalCache().get(schemeKeyPrefix + RequestContext.get().getAccountId());
    }

    /** Replaces the whole map. */
    public static void put(Map<String, GrayFeatureScheme> schemes) {
        getLocalCache().put(schemeKeyPrefix + RequestContext.get().getAccountId(), schemes);
    }
}
