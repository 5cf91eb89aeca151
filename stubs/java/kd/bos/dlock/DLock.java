// Stand-in for the host platform's distributed lock: an in-process re-entrant lock per name.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final ReentrantLock lock;
    /** Holds taken through this instance, released by unlock() or, all at once, by close(). */
    private int holds;

    private DLock(String name) {
        this.lock = LOCKS.computeIfAbsent(name, k -> new ReentrantLock());
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public static DLock createReentrant(String name) {
        return new DLock(name);
    }

    public void lock() {
        lock.lock();
        holds++;
    }

    public boolean tryLock() {
        if (!lock.tryLock()) {
            return false;
        }
        holds++;
        return true;
    }

    public void unlock() {
        if (holds > 0 && lock.isHeldByCurrentThread()) {
            holds--;
            lock.unlock();
        }
    }

    @Override
    public void close() {
        while (holds > 0 && lock.isHeldByCurrentThread()) {
            unlock();
        }
    }
}
