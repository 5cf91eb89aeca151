/*
 * Node-local copy of the group runtimes (group id string -> LicGroupRuntime) and of the
 * version token of the shared type LicenseCacheMrg.getLicGroupRuntimeType(), kept by LicGroupRuntimeUtil.
 * The cache instance and every key carry the current account id, so a request context must be
 * bound on the calling thread. A getter returns null while never filled.
 */
package kd.bos.license.LocalCache;

import java.util.Map;

import kd.bos.license.bean.LicGroupRuntime;
import kd.bos.license.service.cache.AccountLocalCache;

public class LicGroupRuntimeLocalCache {

    private static final AccountLocalCache localCache = new AccountLocalCache("LicGroupRuntimeLocalCache");
    private static final String runtimeKeyPrefix = "LIC_GROUP_RUNTIME";
    private static final String versionKeyPrefix = "LIC_GROUP_RUNTIME_VERSION";

    public static void clear() {
        localCache.clear();
    }

    /** Replaces the whole map. */
    public static void putAllLicenseGroupRunTimeInfo(Map<String, LicGroupRuntime> runtimes) {
        localCache.put(runtimeKeyPrefix, runtimes);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, LicGroupRuntime> getAllLicGroupRunTimeInfo() {
        return (Map<String, LicGroupRuntime>) localCache.get(runtimeKeyPrefix);
    }

    public static String getVersion() {
        return (String) localCache.get(versionKeyPrefix);
    }

    public static void setVersion(String version) {
        localCache.put(versionKeyPrefix, version);
    }
}
