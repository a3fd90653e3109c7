// Stand-in for the platform's thread pools: one cached pool of daemon threads for one-off async tasks.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.threads.impl.RequestContextRunnable;

public class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "xdb-pool");
        t.setDaemon(true);
        return t;
    });

    public static void executeOnce(String name, Runnable task) {
        POOL.execute(() -> {
            Thread.currentThread().setName("xdb-pool-" + name);
            task.run();
        });
    }

    /** Runs the task with the caller's request context bound. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        executeOnce(name, new RequestContextRunnable(task, RequestContext.get(), null));
    }
}
