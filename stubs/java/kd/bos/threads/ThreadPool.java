// Stand-in for the host platform's thread pool: runs each task with the given RequestContext bound.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public interface ThreadPool {
    <T> Future<T> submit(Callable<T> task, RequestContext ctx);
}
