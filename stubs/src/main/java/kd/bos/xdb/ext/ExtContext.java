// Stand-in for the xdb ext context: the DB route key bound to the current thread ("base" when none is bound).
package kd.bos.xdb.ext;

import java.util.concurrent.Callable;

public class ExtContext {

    private static final ThreadLocal<ExtContext> CURRENT = new ThreadLocal<>();
    private static final ExtContext BASE = new ExtContext("base");

    private final String routeKey;

    private ExtContext(String routeKey) {
        this.routeKey = routeKey;
    }

    public static ExtContext get() {
        ExtContext context = CURRENT.get();
        return context == null ? BASE : context;
    }

    public String getDBRoute() {
        return routeKey;
    }

    /** Binds routeKey to this thread while the callable runs, then restores the previous binding. */
    public static <T> T call(String routeKey, Callable<T> callable) throws Exception {
        ExtContext previous = CURRENT.get();
        CURRENT.set(new ExtContext(routeKey));
        try {
            return callable.call();
        } finally {
            CURRENT.set(previous);
        }
    }
}
