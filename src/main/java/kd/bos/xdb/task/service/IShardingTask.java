package kd.bos.xdb.task.service;

/**
 * One link of a task's chain of node services.
 */
public interface IShardingTask {

    void sharding() throws Exception;
}
