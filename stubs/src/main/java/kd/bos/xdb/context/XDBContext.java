// Stand-in for the XDB context: the thread's current context, whose sharding listeners see each routed statement.
package kd.bos.xdb.context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.xdb.engine.ShardingResult;

public class XDBContext implements AutoCloseable {
    private static final ThreadLocal<XDBContext> CURRENT = new ThreadLocal<>();
    private final XDBContext previous = CURRENT.get();
    private final List<ShardingListener> listeners = new CopyOnWriteArrayList<>();

    /** Becomes the thread's current context until closed. */
    public XDBContext() {
        CURRENT.set(this);
    }

    /** The thread's current context, or null. */
    public static XDBContext get() {
        return CURRENT.get();
    }

    public void addShardingListener(ShardingListener listener) {
        listeners.add(listener);
    }

    /** Called by the statement router with the routing of one statement. */
    public void fireSharding(ShardingResult... results) {
        for (ShardingListener l : listeners) {
            l.onSharding(results);
        }
    }

    @Override
    public void close() {
        CURRENT.set(previous);
    }

    @FunctionalInterface
    public interface ShardingListener {
        void onSharding(ShardingResult[] results);
    }
}
