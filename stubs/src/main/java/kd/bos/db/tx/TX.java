// Stand-in for the platform's transaction scopes: every statement autocommits, the handle only tracks the thread's scope tag.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle("requiresNew");
    }

    public static TXHandle requiresNew(String tag) {
        return new TXHandle(tag);
    }

    public static TXHandle notSupported() {
        return new TXHandle("notSupported");
    }

    public static TXHandle notSupported(String tag) {
        return new TXHandle(tag);
    }
}
