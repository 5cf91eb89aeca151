// Stand-in for the host platform's node-local memory cache: an in-process map.
package kd.bos.cache;

public interface LocalMemoryCache {
    Object get(String key);

    void put(String key, Object value);

    void remove(String key);

    void clear();
}
