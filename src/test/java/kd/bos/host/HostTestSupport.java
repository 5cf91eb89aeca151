package kd.bos.host;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;

/** Boots the program as the launcher does (in-memory database) and runs its commands for tests. */
public abstract class HostTestSupport {
    static {
        System.setProperty("host.db.url", "jdbc:h2:mem:hosttest;DB_CLOSE_DELAY=-1");
        System.setProperty("host.threads.sync", "true");
    }

    /** Each test starts as one host request: default context (user 1) and an empty thread cache. */
    protected HostTestSupport() {
        Host.boot();
        ThreadCache.clear();
    }

    protected static List<Map<String, Object>> query(String sql) throws Exception {
        return JSON.parseObject(Host.sql(sql), new TypeReference<List<Map<String, Object>>>() {});
    }

    protected static void sql(String... statements) throws Exception {
        for (String s : statements) {
            Host.sql(s);
        }
    }

    protected static Object run(String spec) throws Exception {
        return Host.run(spec);
    }

    protected static void user(long userId) {
        RequestContext.get().setUserId(String.valueOf(userId));
    }
}
