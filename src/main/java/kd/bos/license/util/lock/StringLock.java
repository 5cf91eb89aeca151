/*
 * In-process lock per string key (e.g. an account id), taken with lock() and released by close(),
 * so it is used in try-with-resources. Re-entrant for the thread holding it.
 */
package kd.bos.license.util.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class StringLock implements AutoCloseable {

    private static final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    private final ReentrantLock lock;
    private boolean locked;

    public StringLock(String key) {
        this.lock = locks.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public StringLock lock() {
        lock.lock();
        locked = true;
        return this;
    }

    @Override
    public void close() {
        if (locked) {
            locked = false;
            lock.unlock();
        }
    }
}
