// Stand-in for the platform's shard task runtime: pause and interrupt flags per main table on this node, in memory.
package kd.bos.db.sharding;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ShardTaskRuntime {
    private static final ShardTaskRuntime INSTANCE = new ShardTaskRuntime();

    private final Set<String> paused = ConcurrentHashMap.newKeySet();
    private final Set<String> interrupted = ConcurrentHashMap.newKeySet();

    public static ShardTaskRuntime get() {
        return INSTANCE;
    }

    public boolean isTaskPaused(String mainTable) {
        return paused.contains(mainTable.toLowerCase());
    }

    /** Glue: a host or test pauses (or resumes) the task of a main table. */
    public void setTaskPaused(boolean pause, String mainTable) {
        set(paused, pause, mainTable);
    }

    public boolean isTaskInterrupted(String mainTable) {
        return interrupted.contains(mainTable.toLowerCase());
    }

    public void setTaskInterruptedCurrentNode(boolean interrupt, String mainTable) {
        set(interrupted, interrupt, mainTable);
    }

    private static void set(Set<String> flags, boolean on, String mainTable) {
        if (on) {
            flags.add(mainTable.toLowerCase());
        } else {
            flags.remove(mainTable.toLowerCase());
        }
    }
}
