// Stand-in for the host platform's per-thread cache: a thread-local map.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    /** Returns the cached value, or computes, stores and returns it (a null result is not stored). */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> loader) {
        Map<String, Object> map = CACHE.get();
        T value = (T) map.get(key);
        if (value == null) {
            value = loader.get();
            if (value != null) {
                map.put(key, value);
            }
        }
        return value;
    }

    public static void put(String key, Object value) {
        CACHE.get().put(key, value);
    }

    public static void remove(String key) {
        CACHE.get().remove(key);
    }

    /** What the host does when a request or pooled task ends; tests call it between cases. */
    public static void clear() {
        CACHE.get().clear();
    }
}
