// Stand-in for the XDB management scope: marks the thread as running management statements while open.
package kd.bos.xdb;

public class XDBManageContext implements AutoCloseable {
    private static final ThreadLocal<XDBManageContext> CURRENT = new ThreadLocal<>();
    private final XDBManageContext previous = CURRENT.get();

    XDBManageContext() {
        CURRENT.set(this);
    }

    @Override
    public void close() {
        CURRENT.set(previous);
    }
}
