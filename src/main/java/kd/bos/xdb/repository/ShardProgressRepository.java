package kd.bos.xdb.repository;

import java.util.List;

import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.repository.impl.ShardProgressRepositoryImpl;

/**
 * Progress rows of a task (t_cbs_shard_progress). A row is open until it succeeds; unexecuted,
 * failed and suspended rows are run (again) by the next run.
 */
public interface ShardProgressRepository {

    /**
     * Every call returns the same shared ShardProgressRepositoryImpl instance.
     */
    static ShardProgressRepository get() {
        return ShardProgressRepositoryImpl.instance;
    }

    /**
     * The task's rows that are to be run, by ascending id; shardTable null means every table.
     */
    List<ShardProgressEntity> loadUnexecutedProgressList(long taskId, String shardTable);

    /**
     * All rows of the task, by ascending id.
     */
    List<ShardProgressEntity> loadProgressList(long taskId);

    /**
     * Rows of the task that have not succeeded.
     */
    long countProgressUnclosed(long taskId);

    /**
     * Marks the executing rows of the task (or the one row with this id) failed.
     */
    void setProgressFailedByTaskId(long id);

    /**
     * Claims the row for execution. Returns 0 when it is executing or done already.
     */
    int updateExecuting(long progressId);

    void setProgressSuspended(long progressId);

    void updateProgressSuccess(long progressId);
}
