package kd.bos.xdb.taskgroup.enums;

/**
 * State of a reader/writer run. RUNNING is the initial state; the others are final.
 */
public enum State {
    RUNNING,
    SUCCEEDED,
    FAILED,
    PAUSED;
}
