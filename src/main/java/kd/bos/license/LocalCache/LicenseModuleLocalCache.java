/*
 * Node-local copy of the licence modules read by LicenseModuleUtil from t_lic_module: module
 * number -> name and module number -> id string.
 * The cache instance and every key carry the current account id, so a request context must be
 * bound on the calling thread. A getter returns null while never filled.
 */
package kd.bos.license.LocalCache;

import java.util.Map;

import kd.bos.license.service.cache.AccountLocalCache;

public class LicenseModuleLocalCache {

    private static final AccountLocalCache localCache = new AccountLocalCache("LicenseModuleLocalCache");
    private static final String nameKeyPrefix = "LICENSE_MODULE_NUM_NAME";
    private static final String idKeyPrefix = "LICENSE_MODULE_NUM_ID";

    public static void clear() {
        localCache.clear();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> getNumToName() {
        return (Map<String, String>) localCache.get(nameKeyPrefix);
    }

    public static void putNumToName(Map<String, String> numToName) {
        localCache.put(nameKeyPrefix, numToName);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> getNumToId() {
        return (Map<String, String>) localCache.get(idKeyPrefix);
    }

    public static void putNumToId(Map<String, String> numToId) {
        localCache.put(idKeyPrefix, numToId);
    }
}
