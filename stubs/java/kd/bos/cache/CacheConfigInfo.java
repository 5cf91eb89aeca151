// Stand-in for the host platform's local cache settings: a bean the in-process caches ignore.
package kd.bos.cache;

public class CacheConfigInfo {
    private int timeout;
    private int maxItemSize;
    private int maxMemSize;

    public void setTimeout(int timeout) { this.timeout = timeout; }
    public void setMaxItemSize(int maxItemSize) { this.maxItemSize = maxItemSize; }
    public void setMaxMemSize(int maxMemSize) { this.maxMemSize = maxMemSize; }
}
