// Stand-in for the host platform's monitoring counter: an in-process count.
package kd.bos.monitor.sdk;

import java.util.concurrent.atomic.AtomicLong;

public class KDCounter {
    private final AtomicLong count = new AtomicLong();

    public static KDCounter build(String name, String description) {
        return new KDCounter();
    }

    public void inc() {
        count.incrementAndGet();
    }
}
