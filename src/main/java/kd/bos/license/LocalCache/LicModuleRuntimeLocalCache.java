/*
 * Node-local copy of the module runtimes (module number or bizapp id -> LicModuleRuntime)
 * and of the version token of the shared type LicenseCacheMrg.getLicModuelRuntimeType(), kept by LicModuleRuntimeUtil.
 * The cache instance and every key carry the current account id, so a request context must be
 * bound on the calling thread. A getter returns null while never filled.
 */
package kd.bos.license.LocalCache;

import java.util.Map;

import kd.bos.license.bean.LicModuleRuntime;
import kd.bos.license.service.cache.AccountLocalCache;

public class LicModuleRuntimeLocalCache {

    private static final AccountLocalCache localCache = new AccountLocalCache("LicModuleRuntimeLocalCache");
    private static final String runtimeKeyPrefix = "LIC_MODULE_RUNTIME";
    private static final String versionKeyPrefix = "LIC_MODULE_RUNTIME_VERSION";

    public static void clear() {
        localCache.clear();
    }

    /** Replaces the whole map. */
    public static void putAllLicenseModuleRunTimeInfo(Map<String, LicModuleRuntime> runtimes) {
        localCache.put(runtimeKeyPrefix, runtimes);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, LicModuleRuntime> getAllLicModuleRunTimeInfo() {
        return (Map<String, LicModuleRuntime>) localCache.get(runtimeKeyPrefix);
    }

    public static String getVersion() {
        return (String) localCache.get(versionKeyPrefix);
    }

    public static void setVersion(String version) {
        localCache.put(versionKeyPrefix, version);
    }
}
