/*
 * Node-local copy of the licence groups read by LicenseGroupUtil (group id string ->
 * LicenseGroupInfo with number, name and type). Cleared after groups are renamed or re-initialised.
 * The cache instance and every key carry the current account id, so a request context must be
 * bound on the calling thread. A getter returns null while never filled.
 */
package kd.bos.license.LocalCache;

import java.util.Map;

import kd.bos.license.bean.LicenseGroupInfo;
import kd.bos.license.service.cache.AccountLocalCache;

public class LicenseGroupLocalCache {

    private static final AccountLocalCache localCache = new AccountLocalCache("LicenseGroupLocalCache");
    private static final String groupKeyPrefix = "LICENSE_GROUP_INFO";

    public static void clear() {
        localCache.clear();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, LicenseGroupInfo> get() {
        return (Map<String, LicenseGroupInfo>) localCache.get(groupKeyPrefix);
    }

    /** Replaces the whole map. */
    public static void put(Map<String, LicenseGroupInfo> groups) {
        localCache.put(groupKeyPrefix, groups);
    }
}
