// Stand-in for the host platform's thread pools: JDK executors that hand the caller's RequestContext to the worker.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;

public class ThreadPools {
    /** With -Dhost.threads.sync=true every task runs inline on the caller's thread (deterministic tests). */
    private static final boolean SYNC = Boolean.getBoolean("host.threads.sync");
    private static final ExecutorService ONCE = Executors.newCachedThreadPool(daemon("once"));

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return pool(new ThreadPoolExecutor(coreSize, Math.max(1, maxSize), 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), daemon(name)));
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return pool(Executors.newFixedThreadPool(size, daemon(name)));
    }

    public static void executeOnce(String name, Runnable task) {
        run(ONCE, task, RequestContext.get());
    }

    public static void executeOnce(String name, Runnable task, String appId) {
        run(ONCE, task, RequestContext.get());
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        run(ONCE, task, RequestContext.get());
    }

    private static ThreadPool pool(ExecutorService executor) {
        return new ThreadPool() {
            public <T> Future<T> submit(Callable<T> task, RequestContext ctx) {
                return run(executor, task, ctx);
            }
        };
    }

    private static void run(ExecutorService executor, Runnable task, RequestContext ctx) {
        run(executor, () -> {
            task.run();
            return null;
        }, ctx);
    }

    private static <T> Future<T> run(ExecutorService executor, Callable<T> task, RequestContext ctx) {
        Callable<T> bound = () -> {
            RequestContext before = RequestContext.get();
            RequestContext.set(ctx);
            try {
                return task.call();
            } finally {
                RequestContext.set(before);
                if (!SYNC) {
                    ThreadCache.clear();
                }
            }
        };
        if (!SYNC) {
            return executor.submit(bound);
        }
        try {
            return CompletableFuture.completedFuture(bound.call());
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }
}
