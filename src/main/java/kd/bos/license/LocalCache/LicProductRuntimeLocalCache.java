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

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.license.bean.LicProductRuntime;
import kd.bos.license.util.LicenseUtil;

public class LicProductRuntimeLocalCache {

    private static final CacheConfigInfo cacheConfig;
    static {
        cacheConfig = new CacheConfigInfo();
        cacheConfig.setTimeout(LicenseUtil.getLicenseLocalCacheTimeOut());
    }

    private static final String localCacheName = "LicProductRuntimeLocalCache";
    private static final String runtimeKeyPrefix = "LIC_PRODUCT_RUNTIME";
    private static final String instCodeKeyPrefix = "LIC_PRODUCT_INSTCODE";
    private static final String versionKey = "version";

    private static LocalMemoryCache getLocalCache() {
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                localCacheName, RequestContext.get().getAccountId(), cacheConfig);
    }

    public static String getLicProductInstCode() {
        return (String) getLocalCache().get(instCodeKeyPrefix + RequestContext.get().getAccountId());
    }

    public static void setLicProductInstCode(String prodInstCode) {
        getLocalCache().put(instCodeKeyPrefix + RequestContext.get().getAccountId(), prodInstCode);
    }

    public static void setLicProductRuntimeInfos(Map<String, LicProductRuntime> runtimes) {
        String accountId = RequestContext.get().getAccountId();
        getLocalCache().remove(instCodeKeyPrefix + accountId);
        getLocalCache().put(runtimeKeyPrefix + accountId, runtimes);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, LicProductRuntime> getLicProductRuntimeInfos() {
        return (Map<String, LicProductRuntime>) getLocalCache().get(runtimeKeyPrefix + RequestContext.get().getAccountId());
    }

    /** The version of the stored runtimes: the entry kept under key "version". */
    public static String getLicProductRuntimeVersion() {
        Map<String, LicProductRuntime> runtimes = getLicProductRuntimeInfos();
        LicProductRuntime version = runtimes == null ? null : runtimes.get(versionKey);
        return version == null ? null : version.getVersion();
    }
}
