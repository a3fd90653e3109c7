/*
 * Declares how shard tasks are read and how a task is moved between nodes and statuses, from
 * loading unexecuted, running or latest tasks through pause, continue, terminate and success;
 * get() hands out the shared implementation instance.
 */
package kd.bos.xdb.repository;

import java.util.List;

import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.repository.impl.ShardTaskRepositoryImpl;

public interface ShardTaskRepository {

    /**
     * All callers share the single static instance held by the implementation class.
     */
    static ShardTaskRepository get() {
        return ShardTaskRepositoryImpl.instance;
    }

    List<ShardTaskEntity> loadUnexecutedTaskList(String entityNumber);

    ShardTaskEntity loadLatestTask(String entityNumber);

    List<ShardTaskEntity> loadRunningTaskList();

    ShardTaskEntity loadUnexecutedTask(String entityNumber);

    ShardTaskEntity loadTask(long taskId);

    /**
     * The caller passes the node it expects the task to be on along with the node to move to.
     */
    int setNextTaskNode(long taskId, ShardTaskNodeEnum cur, ShardTaskNodeEnum next);

    int setTaskWarningstatus(long taskId, ShardTaskNodeEnum node);

    int setTaskPause(long taskId);

    int setTaskContinue(long taskId);

    int setTaskTerminated(long taskId);

    int setTaskUnexecuted(long taskId);
    int setTaskSuspended(long taskId);

    /**
     * Records the node, host and trigger name that are executing the task.
     */
    int updateExecuting(long taskId, String execNode, String execHost, String triggerName);

    int updateSuccess(long taskId);

    /**
     * Set next status for task. Return affected number of rows.
     *
     * @return the update rows
     */
    int setNextTaskstatus(long taskId, ShardTaskStatusEnum cur, ShardTaskStatusEnum next);
}
