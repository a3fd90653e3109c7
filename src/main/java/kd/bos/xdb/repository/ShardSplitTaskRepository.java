package kd.bos.xdb.repository;

import java.util.List;

import kd.bos.xdb.entity.ShardSplitTaskEntity;
import kd.bos.xdb.repository.impl.ShardSplitTaskRepositoryImpl;
import kd.bos.xdb.task.service.analysis.entity.SplitInfo;

/**
 * Analysis slices of a task (t_cbs_shard_split_task). A slice is open until it succeeds.
 */
public interface ShardSplitTaskRepository {

    /**
     * Every call returns the same shared ShardSplitTaskRepositoryImpl instance.
     */
    static ShardSplitTaskRepository get() {
        return ShardSplitTaskRepositoryImpl.instance;
    }

    void deleteSplitTask(long taskId);

    void insertSplitTask(long taskId, String entityNumber, List<SplitInfo> splitList);

    /**
     * Unexecuted, failed and suspended slices of the task, by ascending id.
     */
    List<ShardSplitTaskEntity> loadUnexecutedSplitTaskList(long taskId);

    long countSplitTaskUnclosed(long taskId);

    /**
     * Marks the executing slices of the task failed.
     */
    void setSplitTaskFailedByTaskId(long taskId);
}
