/*
 * Node-local copy of user bitmap indexes found by UserIndexUtil (user id -> UserIndex). It only
 * holds rows that were found: indexes are allocated on other nodes too, so a miss must be read from
 * the database, never answered from here.
 * The cache instance and every key carry the current account id, so a request context must be
 * bound on the calling thread. A getter returns null while never filled.
 */
package kd.bos.license.LocalCache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.license.bean.UserIndex;
import kd.bos.license.service.cache.AccountLocalCache;

public class UserIndexLocalCache {

    private static final AccountLocalCache localCache = new AccountLocalCache("UserIndexLocalCache");
    private static final String indexKeyPrefix = "LICENSE_USER_INDEX";

    public static void clear() {
        localCache.clear();
    }

    @SuppressWarnings("unchecked")
    public static Map<Long, UserIndex> get() {
        return (Map<Long, UserIndex>) localCache.get(indexKeyPrefix);
    }

    /** Merges the given rows into a copy of the stored map, so readers never see it change. */
    public static void put(Map<Long, UserIndex> userIndexes) {
        Map<Long, UserIndex> stored = get();
        Map<Long, UserIndex> all = stored == null ? new HashMap<>(userIndexes.size()) : new HashMap<>(stored);
        all.putAll(userIndexes);
        localCache.put(indexKeyPrefix, all);
    }
}
