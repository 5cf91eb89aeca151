// Stand-in for the host platform's distributed cache high-availability policy: ignored in process.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy() {
    }

    public DistributeCacheHAPolicy(boolean a, boolean b) {
    }
}
