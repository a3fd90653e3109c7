package kd.bos.xdb.service.action.parallel;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Worker threads of a shard task. Up to maxThreads tasks run at once, the rest wait in order.
 * Idle threads end after a minute, so a pool that is never closed holds no thread.
 */
public class ShardThreadPool implements AutoCloseable {

    private final ThreadPoolExecutor executor;
    private final int minThreads;
    private final AtomicInteger seq = new AtomicInteger();
    private volatile String table = "";
    private volatile String name = "XDB-ShardThread-";

    public ShardThreadPool(int maxThreads, int minThreads) {
        this.minThreads = minThreads;
        executor = new ThreadPoolExecutor(maxThreads, maxThreads, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
            Thread t = new Thread(r, name + table + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * The entity whose task uses the pool; it appears in the thread names.
     */
    public void setTable(String table) {
        this.table = table;
    }

    public void setName(String namePrefix) {
        this.name = namePrefix;
    }

    /**
     * Starts minThreads threads at once; submit starts threads as needed without it.
     */
    public void start() {
        for (int i = 0; i < minThreads; i++) {
            executor.prestartCoreThread();
        }
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    /**
     * Takes no new work; submitted work still runs.
     */
    public void shutdown() {
        executor.shutdown();
    }

    public boolean isTerminated() {
        return executor.isTerminated();
    }

    /**
     * Interrupts what still runs and drops what waits.
     */
    @Override
    public void close() {
        executor.shutdownNow();
    }
}
