// Stand-in for the XDB external scope: marks the thread, under a caller name, as working outside XDB sharding while open.
package kd.bos.xdb;

public class XDBExternal implements AutoCloseable {
    private static final ThreadLocal<XDBExternal> CURRENT = new ThreadLocal<>();
    private final XDBExternal previous = CURRENT.get();
    private final String name;

    private XDBExternal(String name) {
        this.name = name;
        CURRENT.set(this);
    }

    public static XDBExternal notSupportedAlways(String name) {
        return new XDBExternal(name);
    }

    @Override
    public void close() {
        CURRENT.set(previous);
    }

    @Override
    public String toString() {
        return "XDBExternal[" + name + "]";
    }
}
