// Stand-in for the host platform's distributed (Redis-like) cache: plain values, hashes and sets by name.
package kd.bos.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public interface DistributeSessionlessCache {
    String get(String key);

    String get(String type, String key);

    List<String> get(String type, String[] keys);

    Map<String, String> getAll(String type);

    List<String> getKeysWithPrefix(String type, String prefix);

    String[] getSetValues(String key);

    void put(String key, String value);

    void put(String key, String value, int timeout, TimeUnit unit);

    void put(String type, String key, String value, int timeout, TimeUnit unit);

    void put(String type, Map<String, String> values, int timeout, TimeUnit unit);

    void addToSet(String key, String[] values);

    void remove(String type, String key);

    void remove(String type, String[] keys);

    void removeSetValues(String key, String[] values);

    void removeType(String type);

    long inc(String key);

    long incrBy(String key, int step);
}
