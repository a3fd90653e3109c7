/*
 * Runs the final scan pass of log-table migration for the FINALMOVE node. doSharding first writes
 * a stage description and the task's total record count to the inherited main progress. It then
 * loads the task's unexecuted progress records and hands them to executeProgressTasks as IncrMove
 * work, or calls checkTaskClosed when none remain. If handleTaskPaused reports a pause it returns
 * true at once. Otherwise it drops the header moving tables and then the sub-table moving tables,
 * backs up the original tables when that switch is on, stores a completion message and returns
 * false.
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
 * 全量日志表尾数据分片
 */
public final class FinalMoveService extends MoveServiceAbst {

    public FinalMoveService(ShardTaskEntity taskEntity, Configuration configuration) {
        // Binds the inherited progress and task handling to the FINALMOVE stage.
        super(taskEntity, configuration, ShardTaskNodeEnum.FINALMOVE);
    }

    @Override
    public boolean doSharding() throws Exception {

        // 是否启动并发
        if (ShardTaskConfig.isEnableMovingParallel()) {
            // The description only changes with the parallel switch; the steps that follow are the
            // same either way.
            mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "LogFinalMove_1", "Log table final scan migration in progress (parallel)"));
        } else {
            mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "LogFinalMove_0", "Log table final scan migration in progress"));
        }
        mainProgress.setTotalRecord(taskEntity.getTotalRecord());
        // Stores the stage text and total before any work runs.
        mainProgress.store(true);  // 更新任务记录

        // 处理进度记录
        List<ShardProgressEntity> progressEntities = ShardProgressRepository.get()
                .loadUnexecutedProgressList(taskEntity.getId(), null);
        if (progressEntities.isEmpty()) { // 无需安排任务，检查分片任务是否已结束
            checkTaskClosed(BosRes.get("bos-xdb-manager", "LogFinalMove_2", "Log table final scan migration: there are outstanding migration tasks"));
        } else { // 进度记录分拆成多个分片任务
            // Reuses the IncrMove work type; the thread name prefix marks this stage's worker
            // threads.
            executeProgressTasks(progressEntities, WorkType.IncrMove, "XDB-FinalMoveParallelThread-");
        }

        if (handleTaskPaused("FinalMoveService", BosRes.get("bos-xdb-manager", "LogFinalMove_3", "Log table final scan migration task paused"))) { // 分片任务已暂停
            // True tells the caller the stage paused, so the table drop and backup below do not
            // run.
            return true;
        }
        checkTaskClosed(BosRes.get("bos-xdb-manager", "LogFinalMove_2", "Log table final scan migration: there are outstanding migration tasks"));

        // 处理中间表
        String[] movingTables = dropHeaderMovingTables("LogFinalMove_4", "Drop final moving tables");
        // Takes the header table names returned by the line above, so the header drop must come
        // first.
        dropSubMovingTables(movingTables, "LogFinalMove_5", "Drop final sub-table moving tables");

        if (ShardTaskConfig.isEnableMovingBackup()) {   // 处理原表
            backupOriginalTables();
        }

        mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "LogFinalMove_6", "Log table final scan migration complete"));
        mainProgress.store(true);

        // False means the stage ran to its end rather than pausing.
        return false;
    }

}
