/*
 * Node-local copy of the module runtimes (module number or bizapp id -> LicModuleRuntime)
 * and of the version token of the shared type LicenseCacheMrg.getLicModuelRuntimeType(), kept by LicModuleRuntimeUtil.
 * The cache instance and every key carry the current account id, so a request context must be
 * bound on the calling thread. A getter returns null while never filled.
 */
package kd.bos.license.LocalCache;

import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.license.bean.LicModuleRuntime;
import kd.bos.license.util.LicenseUtil;

public class LicModuleRuntimeLocalCache {

    private static final CacheConfigInfo cacheConfig;
    static {
        cacheConfig = new CacheConfigInfo();
        cacheConfig.setTimeout(LicenseUtil.getLicenseLocalCacheTimeOut());
    }

    private static final String localCacheName = "LicModuleRuntimeLocalCache";
    private static final String runtimeKeyPrefix = "LIC_MODULE_RUNTIME";
    private static final String versionKeyPrefix = "LIC_MODULE_RUNTIME_VERSION";

    public static void clear() {
        getLocalCache().clear();
    }

    private static LocalMemoryCache getLocalCache() {
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                localCacheName, RequestContext.get().getAccountId(), cacheConfig);
    }

    /** Replaces the whole map. */
    public static void putAllLicenseModuleRunTimeInfo(Map<String, LicModuleRuntime> runtimes) {
        getLocalCache().put(runtimeKeyPrefix + RequestContext.get().getAccountId(), runtimes);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, LicModuleRuntime> getAllLicModuleRunTimeInfo() {
        return (Map<String, LicModuleRuntime>) getLocalCache().get(runtimeKeyPrefix + RequestContext.get().getAccountId());
    }

    public static String getVersion() {
        return (String) getLocalCache().get(versionKeyPrefix + RequestContext.get().getAccountId());
    }

    public static void setVersion(String version) {
        getLocalCache().put(versionKeyPrefix + RequestContext.get().getAccountId(), version);
    }
}
