/*
 * Runs the data-moving steps shared by move-type task nodes, using the database route taken from
 * the task configuration. executeProgressTasks runs one move work unit per progress row. When
 * parallel moving is enabled it uses a pool that closes itself; otherwise it runs them in order on
 * the calling thread. Both paths leave the inherited isPaused and isException flags set for the
 * caller. The two drop methods go together: dropHeaderMovingTables returns the sorted moving
 * tables of the main table, and dropSubMovingTables uses their indexes to find each sub table's
 * matching moving tables. backupOriginalTables backs up one original table per sharding config and
 * saves its position after each one, so a rerun continues after the last saved index.
 */
package kd.bos.xdb.task.service;

import com.google.common.collect.Multimap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.service.action.parallel.ShardThreadPool;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.service.enablemove.work.EnableMoveWorkRunner;
import kd.bos.xdb.util.Threads;

public abstract class MoveServiceAbst extends ShardingTaskServiceAbst {

    /**
     * Set once in the constructor from the configuration; every drop, existence check and backup
     * in this class runs against this route.
     */
    protected final DBRoute route;
    protected final TableManager tm = XDBConfig.getTableManager();

    public MoveServiceAbst(ShardTaskEntity taskEntity, Configuration configuration, ShardTaskNodeEnum taskNodeEnum) {
        super(taskEntity, configuration, taskNodeEnum);
        this.route = configuration.getRoute();
    }

    /**
     * Futures are awaited in submission order, so one slow unit holds up the reading of later
     * results even if they already finished. Each future's Boolean is that unit's pause flag.
     */
    protected void executeProgressTasks(List<ShardProgressEntity> progressEntities, WorkType workType, String threadPoolName) throws Exception {
        if (ShardTaskConfig.isEnableMovingParallel()) {
            try (ShardThreadPool threadPool = new ShardThreadPool(ShardTaskConfig.getShardWorkMaxThread(), ShardTaskConfig.getShardWorkMinThread());) {
                threadPool.setTable(taskEntity.getEntitynumber());
                threadPool.setName(threadPoolName);
                threadPool.start();

                List<Future<Boolean>> futureList = new ArrayList<>(progressEntities.size());
                for (ShardProgressEntity progressEntity : progressEntities) {
                    Future<Boolean> submit = threadPool.submit(Threads.wrapCallable(new EnableMoveWorkRunner(
                            ShardingTaskServiceHelper.assembleMoveWork(workType, progressEntity, taskEntity, mainProgress, configuration),
                            configuration.getRoute(), progressEntity)));
                    futureList.add(submit);
                }
                for (Future<Boolean> future : futureList) {
                    try {
                        // isException is set by handleTaskInterruptedThrowable when an earlier
                        // future failed; every later future is cancelled rather than awaited.
                        if (isException) {
                            future.cancel(true);
                            continue;
                        }
                        // Once a unit reports true, isPaused stays latched: later futures are
                        // still awaited but their results are ignored. For example, results true
                        // then false leave isPaused true.
                        if (!isPaused) {
                            isPaused = future.get();
                        } else {
                            future.get();
                        }
                    } catch (Throwable e) {
                        handleTaskInterruptedThrowable(e, getClass().getSimpleName() + " future.get");
                    }
                }
                // This sits inside the try block, so if a failure was recorded the pool is drained
                // and the wrapped error is thrown before the pool closes.
                handleThreadPoolException(threadPool);
            }
        } else {
            // The sequential path checks for a pause before each unit and stops at the first unit
            // that reports a pause.
            syncExecute(progressEntities, workType);
        }
    }

    /**
     * The description is stored before any drop, so the progress shows this step while it runs.
     * The returned names are sorted by moving index and are meant to be passed to
     * dropSubMovingTables.
     */
    protected String[] dropHeaderMovingTables(String resKey, String resDefault) throws SQLException {
        // 删除头部moving表
        mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", resKey, resDefault));
        mainProgress.store(true);
        final String[] movingTables = getMovingTable();
        for (String movingTable : movingTables) {
            ActionUtil.dropTable(route, movingTable);
            tm.removeCahce(movingTable);
        }
        return movingTables;
    }

    /**
     * Main-table configs are skipped because their moving tables were already dropped. For each
     * other config, each header moving table's index is applied to the sub table. For example, a
     * header table with moving index 3 gives the sub table's moving table with index 3.
     */
    protected void dropSubMovingTables(String[] movingTables, String resKey, String resDefault) {
        mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", resKey, resDefault));
        mainProgress.store(true);
        Multimap<ShardingConfig, ShardingConfig> multimap = configuration.getMultimap();
        Map<ShardingConfig, Collection<ShardingConfig>> map = multimap.asMap();
        for (Map.Entry<ShardingConfig, Collection<ShardingConfig>> entry : map.entrySet()) {
            ShardingConfig sc = entry.getKey();
            if (sc instanceof MainTableConfig) {
                continue;
            }
            for (String movingTable : movingTables) {
                TableName entryTN = TableName.of(movingTable);
                String subMovingTable = TableName.of(sc.getTable()).getMovingTable(entryTN.getMovingIndex());
                ActionUtil.dropTable(route, subMovingTable);
                tm.removeCahce(subMovingTable);
            }
        }
    }

    /**
     * The loop starts after the stored index. sharding() resets this index to -1 when it moves to
     * a new node, so a fresh run starts at config 0. A config with no original table is not backed
     * up, but its index is still saved.
     */
    protected void backupOriginalTables() {
        int from = (int) mainProgress.getMovingShardingIndex() + 1;
        for (int seq = from; seq < configuration.getShardingConfigs().size(); ++seq) {
            ShardingConfig sc = configuration.getShardingConfigs().get(seq);
            String originalName = TableName.of(sc.getTable()).getOriginalName();
            if (DB.exitsTable(route, originalName)) {
                // Any $bak table left from an earlier run is removed first, so the backup starts
                // from nothing.
                if (DB.exitsTable(route, originalName + "$bak")) {
                    ActionUtil.dropTable(route, originalName + "$bak");
                }
                ActionUtil.backupTable(route, originalName);
            }
            mainProgress.setMovingShardingIndex(seq);
            mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_1", "Backup") + originalName);
            mainProgress.store(true);
        }
    }
}
