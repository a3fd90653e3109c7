package kd.bos.xdb.task.service;

/**
 * One unit of a node's work (a progress row or a slice).
 */
public interface IWork {

    /**
     * @return true when the work stopped because the task was paused
     */
    boolean doWork() throws Exception;
}
