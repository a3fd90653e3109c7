// Stand-in for the platform's thread life cycle manager: the wrapped task leaves no request context on the pool thread.
package kd.bos.thread;

import kd.bos.context.RequestContext;

public class ThreadLifeCycleManager {
    public static Runnable wrapRunnable(Runnable r) {
        return () -> {
            try {
                r.run();
            } finally {
                RequestContext.set(null);
            }
        };
    }
}
