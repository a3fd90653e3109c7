package kd.bos.xdb.taskgroup.communication;

import kd.bos.xdb.taskgroup.enums.State;

/**
 * State of a run shared between the thread doing it and the thread watching it.
 */
public class Communication {

    private volatile State state = State.RUNNING;
    private volatile Throwable throwable;
    private volatile long timestamp = System.currentTimeMillis();

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * The failure; a FAILED state set without one gets a generic exception.
     */
    public Throwable getThrowable() {
        return throwable == null && state == State.FAILED ? new IllegalStateException("failed at " + timestamp) : throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isFinished() {
        return state != State.RUNNING;
    }
}
