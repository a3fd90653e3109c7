// Stand-in for the platform's distributed lock: one in-memory lock per key on this node.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private final String key;
    private volatile boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Takes the key's lock when no one holds it. */
    public synchronized boolean tryLock() {
        if (!locked && HELD.add(key)) {
            locked = true;
        }
        return locked;
    }

    public synchronized void unlock() {
        if (locked) {
            locked = false;
            HELD.remove(key);
        }
    }
}
