/*
 * Node-local, per-account store of derived licence data that LicenseCache builds itself (for
 * example the KIT group -> modules map under LicenseCacheMrg.getLicenseGroupToModulesType()), and
 * of the product info entry dropped after a licence update. getCacheData returns null for an
 * absent key; remove and clear accept keys that were never stored. A request context must be bound.
 */
package kd.bos.license.service.cache;

public class LicenseLocaleCache {

    private static final AccountLocalCache localCache = new AccountLocalCache("LicenseLocaleCache");

    public static void clear() {
        localCache.clear();
    }

    public static void cache(String key, Object value) {
        localCache.put(key, value);
    }

    public static Object getCacheData(String key) {
        return localCache.get(key);
    }

    public static void remove(String key) {
        localCache.remove(key);
    }
}
