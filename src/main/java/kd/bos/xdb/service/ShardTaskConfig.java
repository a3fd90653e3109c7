package kd.bos.xdb.service;

/**
 * Settings of the shard tasks, read from system properties on each call.
 */
public class ShardTaskConfig {

    /**
     * xdb.task.parallel (default true): move shards on a thread pool instead of one by one.
     */
    public static boolean isEnableMovingParallel() {
        return Boolean.parseBoolean(System.getProperty("xdb.task.parallel", "true"));
    }

    /**
     * xdb.task.maxthread (default 4): most threads of a task's pool.
     */
    public static int getShardWorkMaxThread() {
        return Integer.getInteger("xdb.task.maxthread", 4);
    }

    /**
     * xdb.task.minthread (default 1): threads a task's pool starts with.
     */
    public static int getShardWorkMinThread() {
        return Integer.getInteger("xdb.task.minthread", 1);
    }

    /**
     * xdb.task.backup (default true): keep the original tables as $bak copies after enabling.
     */
    public static boolean isEnableMovingBackup() {
        return Boolean.parseBoolean(System.getProperty("xdb.task.backup", "true"));
    }

    /**
     * xdb.task.disable.quick (default false): restore drops the shard tables without moving rows.
     */
    public static boolean isShardingMovingDisableQuick() {
        return Boolean.getBoolean("xdb.task.disable.quick");
    }

    /**
     * xdb.task.disable.oldmethod (default false): restore with the old service when no archive
     * routes exist.
     */
    public static boolean isShardDisableOldMethodForce() {
        return Boolean.getBoolean("xdb.task.disable.oldmethod");
    }

    /**
     * xdb.task.configload.errorignore (default false): a failed load of all configs gives none
     * instead of an error.
     */
    public static boolean isConfigloadErrorIgnore() {
        return Boolean.getBoolean("xdb.task.configload.errorignore");
    }
}
