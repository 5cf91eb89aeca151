/*
 * Node-local copy of the group runtimes (group id string -> LicGroupRuntime) and of the
 * version token of the shared type LicenseCacheMrg.getLicGroupRuntimeType(), kept by LicGroupRuntimeUtil.
 * The cache instance and every key carry the current account id, so a request context must be
 * bound on the calling thread. A getter returns null while never filled.
 */
package kd.bos.license.LocalCache;

import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.license.bean.LicGroupRuntime;
import kd.bos.license.util.LicenseUtil;

public class LicGroupRuntimeLocalCache {

    private static final CacheConfigInfo cacheConfig;
    static {
        cacheConfig = new CacheConfigInfo();
        cacheConfig.setTimeout(LicenseUtil.getLicenseLocalCacheTimeOut());
    }

    private static final String localCacheName = "LicGroupRuntimeLocalCache";
    private static final String runtimeKeyPrefix = "LIC_GROUP_RUNTIME";
    private static final String versionKeyPrefix = "LIC_GROUP_RUNTIME_VERSION";

    public static void clear() {
        getLocalCache().clear();
    }

    private static LocalMemoryCache getLocalCache() {
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                localCacheName, RequestContext.get().getAccountId(), cacheConfig);
    }

    /** Replaces the whole map. */
    public static void putAllLicenseGroupRunTimeInfo(Map<String, LicGroupRuntime> runtimes) {
        getLocalCache().put(runtimeKeyPrefix + RequestContext.get().getAccountId(), runtimes);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, LicGroupRuntime> getAllLicGroupRunTimeInfo() {
        return (Map<String, LicGroupRuntime>) getLocalCache().get(runtimeKeyPrefix + RequestContext.get().getAccountId());
    }

    public static String getVersion() {
        return (String) getLocalCache().get(versionKeyPrefix + RequestContext.get().getAccountId());
    }

    public static void setVersion(String version) {
        getLocalCache().put(versionKeyPrefix + RequestContext.get().getAccountId(), version);
    }
}
