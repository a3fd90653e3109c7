// Stand-in for the xdb thread helper: hands the submitting thread's ext-context route on to the worker thread.
package kd.bos.xdb.util;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.ExtContext;

public final class Threads {

    public static <T> Callable<T> wrapCallable(Callable<T> task) {
        String routeKey = ExtContext.get().getDBRoute();
        return () -> ExtContext.call(routeKey, task);
    }

    public static Runnable wrapRunnable(Runnable task) {
        Callable<Object> callable = wrapCallable(Executors.callable(task));
        return () -> {
            try {
                callable.call();
            } catch (Exception e) {
                throw ExceptionUtil.asRuntimeException(e);
            }
        };
    }
}
