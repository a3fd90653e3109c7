// Stand-in for the XDB cache context: hands out executor caches bound to the calling thread.
package kd.bos.xdb.cache;

public class CacheContext {
    private static final CacheContext INSTANCE = new CacheContext();

    public static CacheContext get() {
        return INSTANCE;
    }

    public Cache createExecutorCache() {
        return new Cache();
    }
}
