/*
 * Node-local copy of the product runtimes of the shared type LicenseCacheMrg.getLicProductInfoType()
 * (product tag or id -> LicProductRuntime, with the version token wrapped under key "version") and of
 * the product instance code, kept by LicenseProductUtil. The instance code was read under the old
 * version, so replacing the runtimes drops it.
 * The cache instance and every key carry the current account id, so a request context must be
 * bound on the calling thread. A getter returns null while never filled.
 */
package kd.bos.license.LocalCache;

import java.util.Map;

import kd.bos.license.bean.LicProductRuntime;
import kd.bos.license.service.cache.AccountLocalCache;

public class LicProductRuntimeLocalCache {

    private static final AccountLocalCache localCache = new AccountLocalCache("LicProductRuntimeLocalCache");
    private static final String runtimeKeyPrefix = "LIC_PRODUCT_RUNTIME";
    private static final String instCodeKeyPrefix = "LIC_PRODUCT_INSTCODE";
    private static final String versionKey = "version";

    public static String getLicProductInstCode() {
        return (String) localCache.get(instCodeKeyPrefix);
    }

    public static void setLicProductInstCode(String prodInstCode) {
        localCache.put(instCodeKeyPrefix, prodInstCode);
    }

    public static void setLicProductRuntimeInfos(Map<String, LicProductRuntime> runtimes) {
        localCache.remove(instCodeKeyPrefix);
        localCache.put(runtimeKeyPrefix, runtimes);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, LicProductRuntime> getLicProductRuntimeInfos() {
        return (Map<String, LicProductRuntime>) localCache.get(runtimeKeyPrefix);
    }

    /** The version of the stored runtimes: the entry kept under key "version". */
    public static String getLicProductRuntimeVersion() {
        Map<String, LicProductRuntime> runtimes = getLicProductRuntimeInfos();
        LicProductRuntime version = runtimes == null ? null : runtimes.get(versionKey);
        return version == null ? null : version.getVersion();
    }
}
