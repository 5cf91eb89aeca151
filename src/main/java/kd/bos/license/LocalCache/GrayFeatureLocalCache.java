/*
 * Node-local copy of the valid gray feature schemes read by LicenseGrayFeatureUtil (scheme
 * number -> GrayFeatureScheme). clear() runs after schemes are re-imported, so it also drops the
 * scheme-management maps of LicenseGrayLocalCache, which are built from the same schemes.
 * The cache instance and every key carry the current account id, so a request context must be
 * bound on the calling thread. A getter returns null while never filled.
 */
package kd.bos.license.LocalCache;

import java.util.Map;

import kd.bos.license.bean.gray.GrayFeatureScheme;
import kd.bos.license.service.cache.AccountLocalCache;
import kd.bos.license.service.cache.LicenseGrayLocalCache;

public class GrayFeatureLocalCache {

    private static final AccountLocalCache localCache = new AccountLocalCache("GrayFeatureLocalCache");
    private static final String schemeKeyPrefix = "LICENSE_GRAY_FEATURE_SCHEME";

    public static void clear() {
        localCache.clear();
        LicenseGrayLocalCache.removeGrayFeatureScheme();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, GrayFeatureScheme> get() {
        return (Map<String, GrayFeatureScheme>) localCache.get(schemeKeyPrefix);
    }

    /** Replaces the whole map. */
    public static void put(Map<String, GrayFeatureScheme> schemes) {
        localCache.put(schemeKeyPrefix, schemes);
    }
}
