/*
 * Node-local copy of the licence environment flags and of the version token of the shared
 * environment type (LicenseCacheMrg.getLicEnvironmentalType()), kept by LicenseEnvironmentUtil.
 * The cache instance and every key carry the current account id, so a request context must be
 * bound on the calling thread. A getter returns null while never filled.
 */
package kd.bos.license.LocalCache;

import kd.bos.license.bean.LicEnvironmentalInfo;
import kd.bos.license.service.cache.AccountLocalCache;

public class LicEnvironLocalCache {

    private static final AccountLocalCache localCache = new AccountLocalCache("LicEnvironLocalCache");
    private static final String infoKeyPrefix = "LIC_ENVIRONMENT_INFO";
    private static final String versionKeyPrefix = "LIC_ENVIRONMENT_VERSION";

    public static void clear() {
        localCache.clear();
    }

    public static LicEnvironmentalInfo getLicEnvironmentalInfo() {
        return (LicEnvironmentalInfo) localCache.get(infoKeyPrefix);
    }

    public static void setLicEnvironmentalInfo(LicEnvironmentalInfo info) {
        localCache.put(infoKeyPrefix, info);
    }

    public static String getVersion() {
        return (String) localCache.get(versionKeyPrefix);
    }

    public static void setVersion(String version) {
        localCache.put(versionKeyPrefix, version);
    }
}
