// Stand-in for the xdb exception helper: turns failures into unchecked exceptions that keep their cause.
package kd.bos.xdb.exception;

public final class ExceptionUtil {

    public static RuntimeException wrap(Throwable e) {
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }

    public static RuntimeException wrap(String message) {
        return new RuntimeException(message);
    }

    public static RuntimeException asRuntimeException(Throwable e) {
        return wrap(e);
    }

    public static RuntimeException asRuntimeException(String message, Throwable cause) {
        return new RuntimeException(message, cause);
    }
}
