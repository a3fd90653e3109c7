/*
 * Runs the incremental pass of log-table migration for the INCRMOVE node. doSharding sets the
 * stage description and total record count on the inherited main progress and stores them. It then
 * runs the task's unexecuted progress records as IncrMove work, or calls checkTaskClosed when
 * there are none. It returns true early on a pause. Otherwise it drops the header moving tables
 * and then the sub-table moving tables, stores a completion message that includes the total, and
 * returns false. Unlike the final pass, it never backs up the original tables.
 */
package kd.bos.xdb.task.service.incrmove;

import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.service.MoveServiceAbst;
import kd.bos.xdb.task.service.WorkType;

/**
 * 增量日志表分片
 */
public final class IncrMoveService extends MoveServiceAbst {

    public IncrMoveService(ShardTaskEntity taskEntity, Configuration configuration) {
        // Binds the inherited progress and task handling to the INCRMOVE stage.
        super(taskEntity, configuration, ShardTaskNodeEnum.INCRMOVE);
    }

    @Override
    public boolean doSharding() throws Exception {

        // 是否启动并发
        if (ShardTaskConfig.isEnableMovingParallel()) {
            mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "LogIncrMove_2", "Log table incremental migration in progress (parallel)"));
        } else {
            mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "LogIncrMove_1", "Log table incremental migration in progress"));
        }
        mainProgress.setTotalRecord(taskEntity.getTotalRecord());
        // Stores the new stage text and total before any progress record is run.
        mainProgress.store(true);

        // 处理进度记录
        List<ShardProgressEntity> progressEntities = ShardProgressRepository.get()
                .loadUnexecutedProgressList(taskEntity.getId(), null);
        if (progressEntities.isEmpty()) { // 无需安排任务，检查分片任务是否已结束
            checkTaskClosed(BosRes.get("bos-xdb-manager", "LogIncrMove_3", "Log table incremental migration: there are outstanding migration tasks"));
        } else { // 进度记录分拆成多个分片任务
            // Each unexecuted progress record becomes one IncrMove work item; the prefix names the
            // worker threads.
            executeProgressTasks(progressEntities, WorkType.IncrMove, "XDB-LogIncrMoveParallelThread-");
        }
        if (handleTaskPaused("LogIncrMoveService", BosRes.get("bos-xdb-manager", "LogIncrMove_4", "Log table incremental migration task paused"))) { // 分片任务已暂停
            // Returns before the moving tables are dropped, leaving them in place.
            return true;
        }
        checkTaskClosed(BosRes.get("bos-xdb-manager", "LogIncrMove_3", "Log table incremental migration: there are outstanding migration tasks"));

        // 处理中间表
        String[] movingTables = dropHeaderMovingTables("LogIncrMove_5", "Drop incr Header Intermediate Table");
        // Needs the header table names from the call above, so the order is fixed.
        dropSubMovingTables(movingTables, "LogIncrMove_6", "Drop incr Sub-table Intermediate Table");

        // The task's total record count fills the {0} placeholder, so with a total of 5000 the
        // text ends "total migrated: 5000".
        mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "LogIncrMove_7", "Log table incremental migration complete, total migrated: {0}", taskEntity.getTotalRecord()));
        mainProgress.store(true);

        // False reports that the stage finished instead of pausing.
        return false;
    }

}
