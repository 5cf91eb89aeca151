/*
 * Node-local copy of the licence environment flags and of the version token of the shared
 * environment type (LicenseCacheMrg.getLicEnvironmentalType()), kept by LicenseEnvironmentUtil.
 * The cache instance and every key carry the current account id, so a request context must be
 * bound on the calling thread. A getter returns null while never filled.
 */
package kd.bos.license.LocalCache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.license.bean.LicEnvironmentalInfo;
import kd.bos.license.util.LicenseUtil;

public class LicEnvironLocalCache {

    private static final CacheConfigInfo cacheConfig;
    static {
        cacheConfig = new CacheConfigInfo();
        cacheConfig.setTimeout(LicenseUtil.getLicenseLocalCacheTimeOut());
    }

    private static final String localCacheName = "LicEnvironLocalCache";
    private static final String infoKeyPrefix = "LIC_ENVIRONMENT_INFO";
    private static final String versionKeyPrefix = "LIC_ENVIRONMENT_VERSION";

    public static void clear() {
        getLocalCache().clear();
    }

    private static LocalMemoryCache getLocalCache() {
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                localCacheName, RequestContext.get().getAccountId(), cacheConfig);
    }

    public static LicEnvironmentalInfo getLicEnvironmentalInfo() {
        return (LicEnvironmentalInfo) getLocalCache().get(infoKeyPrefix + RequestContext.get().getAccountId());
    }

    public static void setLicEnvironmentalInfo(LicEnvironmentalInfo info) {
        getLocalCache().put(infoKeyPrefix + RequestContext.get().getAccountId(), info);
    }

    public static String getVersion() {
        return (String) getLocalCache().get(versionKeyPrefix + RequestContext.get().getAccountId());
    }

    public static void setVersion(String version) {
        getLocalCache().put(versionKeyPrefix + RequestContext.get().getAccountId(), version);
    }
}
