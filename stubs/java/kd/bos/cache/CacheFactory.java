// Stand-in for the host platform's cache factory: one in-process distributed store and local caches per (region, type).
package kd.bos.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final DistributeSessionlessCache distributeCache = new MemoryDistributeCache();
    private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** Every region shares the one store: type names are already distinct. */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return distributeCache;
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return localCaches.computeIfAbsent(region + '\u0000' + type, k -> new MemoryLocalCache());
    }

    private static final class MemoryLocalCache implements LocalMemoryCache {
        private final Map<String, Object> map = new ConcurrentHashMap<>();

        public Object get(String key) {
            return map.get(key);
        }

        public void put(String key, Object value) {
            if (value == null) {
                remove(key);
            } else {
                map.put(key, value);
            }
        }

        public void remove(String key) {
            map.remove(key);
        }

        public void clear() {
            map.clear();
        }
    }

    /** Plain values, hashes and sets, as a Redis would keep them; expiry is ignored. */
    private static final class MemoryDistributeCache implements DistributeSessionlessCache {
        private final Map<String, String> values = new ConcurrentHashMap<>();
        private final Map<String, Map<String, String>> hashes = new ConcurrentHashMap<>();
        private final Map<String, Set<String>> sets = new ConcurrentHashMap<>();

        private Map<String, String> hash(String type) {
            return hashes.computeIfAbsent(type, k -> new ConcurrentHashMap<>());
        }

        public String get(String key) {
            return values.get(key);
        }

        public String get(String type, String key) {
            Map<String, String> h = hashes.get(type);
            return h == null || key == null ? null : h.get(key);
        }

        public List<String> get(String type, String[] keys) {
            List<String> list = new ArrayList<>(keys.length);
            for (String key : keys) {
                list.add(get(type, key));
            }
            return list;
        }

        public Map<String, String> getAll(String type) {
            Map<String, String> h = hashes.get(type);
            return h == null ? new HashMap<>() : new HashMap<>(h);
        }

        public List<String> getKeysWithPrefix(String type, String prefix) {
            List<String> keys = new ArrayList<>();
            for (String key : getAll(type).keySet()) {
                if (key.startsWith(prefix)) {
                    keys.add(key);
                }
            }
            return keys;
        }

        public String[] getSetValues(String key) {
            Set<String> set = sets.get(key);
            return set == null ? new String[0] : set.toArray(new String[0]);
        }

        public void put(String key, String value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        public void put(String key, String value, int timeout, TimeUnit unit) {
            put(key, value);
        }

        public void put(String type, String key, String value, int timeout, TimeUnit unit) {
            if (value == null) {
                remove(type, key);
            } else {
                hash(type).put(key, value);
            }
        }

        public void put(String type, Map<String, String> map, int timeout, TimeUnit unit) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                put(type, e.getKey(), e.getValue(), timeout, unit);
            }
        }

        public void addToSet(String key, String[] vals) {
            Set<String> set = sets.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
            for (String v : vals) {
                set.add(v);
            }
        }

        public void remove(String type, String key) {
            Map<String, String> h = hashes.get(type);
            if (h != null) {
                h.remove(key);
            }
        }

        public void remove(String type, String[] keys) {
            for (String key : keys) {
                remove(type, key);
            }
        }

        public void removeSetValues(String key, String[] vals) {
            Set<String> set = sets.get(key);
            if (set != null) {
                for (String v : vals) {
                    set.remove(v);
                }
            }
        }

        public void removeType(String type) {
            hashes.remove(type);
            values.remove(type);
            sets.remove(type);
        }

        public long inc(String key) {
            return incrBy(key, 1);
        }

        public long incrBy(String key, int step) {
            return Long.parseLong(values.merge(key, String.valueOf(step),
                    (old, s) -> String.valueOf(Long.parseLong(old) + Long.parseLong(s))));
        }
    }
}
