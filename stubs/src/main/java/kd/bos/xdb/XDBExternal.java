// Stand-in for the XDB external scope: marks the thread as working outside XDB sharding while open.
package kd.bos.xdb;

public class XDBExternal implements AutoCloseable {
    private static final ThreadLocal<XDBExternal> CURRENT = new ThreadLocal<>();
    private final XDBExternal previous = CURRENT.get();

    private XDBExternal() {
        CURRENT.set(this);
    }

    public static XDBExternal notSupportedAlways(String name) {
        return new XDBExternal();
    }

    @Override
    public void close() {
        CURRENT.set(previous);
    }
}
