/*
 * Disables sharding for a task's tables. Unless the quick-disable switch is on, it counts rows in
 * every shard or prototype table, prepares one unsharded moving table per original table with a
 * progress row, and runs the pending move work in parallel or in sequence. It then drops the
 * moving tables. In every mode it ends by dropping the prototype, snapshot, map, PK and shard
 * tables. Counting and table creation run once, guarded by the main progress step flag, so a
 * resumed run reloads its totals from the task entity. Progress text is stored after each stage.
 */
package kd.bos.xdb.task.service.disablemove;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.service.action.parallel.ShardThreadPool;
import kd.bos.xdb.service.calc.CountShardingTableCall;
import kd.bos.xdb.service.calc.CountTableCall;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.ProgressUtil;
import kd.bos.xdb.task.service.ShardingTaskServiceAbst;
import kd.bos.xdb.task.service.ShardingTaskServiceHelper;
import kd.bos.xdb.task.service.WorkType;
import kd.bos.xdb.task.service.disablemove.work.DisableMoveWorkRunner;
import kd.bos.xdb.util.Threads;

/**
 * 禁用dbrouter
 */
public final class ShardingDisableService extends ShardingTaskServiceAbst{

    /**
     * Registers the service under the DATAMOVE task node; mainProgress, calcCountPools and the
     * pause and exception flags used below are inherited from the base class.
     */
    public ShardingDisableService(ShardTaskEntity taskEntity, Configuration configuration) {
        super(taskEntity, configuration, ShardTaskNodeEnum.DATAMOVE);
    }

    /**
     * Returns true when the task paused during the move work and false once every table has been
     * dropped; failures from counting, column checks or unclosed parallel work propagate to the
     * caller. With the quick-disable switch on, counting and copying are skipped and only the drop
     * stage runs.
     */
    @Override
    public boolean doSharding() throws Exception {
        TableManager tm = XDBConfig.getTableManager();
        if(!ShardTaskConfig.isShardingMovingDisableQuick()) {
            // The step flag makes counting and moving-table creation a one-time action: it is set
            // and stored at the end of this branch, so a restart after that point takes the resume
            // branch.
            if(!mainProgress.isCurStepExecuted()){
                /** 统计源表总数信息 **/
                AtomicLong totalCount = new AtomicLong(0L);
                List<Future<CountTableCall>> results = new ArrayList<>(configuration.getShardingConfigs().size());
                //表数量,后面进度用
                int sourceTableCount = 0;
                // Each shard table is counted in its own pooled call, and a table with no shards
                // is counted through its prototype table. For example, table A with shards holding
                // 10 and 20 rows plus table B with no shards holding 5 rows gives three calls,
                // sourceTableCount 2, totalCount 35, and progress counts of 30 for A and 5 for B.
                for (int seq = 0; seq < configuration.getShardingConfigs().size(); seq++) {
                    ShardingConfig sc = configuration.getShardingConfigs().get(seq);
                    String originalName = TableName.of(sc.getTable()).getOriginalName();
                    List<String> shardTables = Arrays.asList(tm.getShardingTable(originalName));
                    // Only real shard tables add to the source-table count, so a table counted
                    // through its prototype adds 0 here.
                    sourceTableCount += shardTables.size();
                    if(shardTables.size() == 0){//没有分表时统计原型表
                        results.add(calcCountPools.submit(Threads.wrapCallable(new CountShardingTableCall(configuration.getRoute(),
                                TableName.of(originalName).getPrototypeTable(), originalName))));
                    } else{
                        for (String table : shardTables) {
                            results.add(calcCountPools.submit(Threads.wrapCallable(new CountShardingTableCall(configuration.getRoute(),
                                    table, originalName))));
                        }// end for each shard table.
                    }
                }// end for save count.
                List<CountTableCall> countTableCalls = new ArrayList<>(results.size());
                // Futures are awaited in submission order; get blocks until each count finishes
                // and rethrows any counting failure, which stops the step before any moving table
                // is created.
                for (Future<CountTableCall> f : results) {
                    countTableCalls.add(f.get());
                }
                // Grouping by original name lets the shard counts of one table be summed into a
                // single figure for its moving table.
                Map<String, List<CountTableCall>> originalNameMap = countTableCalls.stream().collect(Collectors.groupingBy(CountTableCall::getOriginalName));
                for (Map.Entry<String, List<CountTableCall>> entry : originalNameMap.entrySet()) {
                    String originalName = entry.getKey();
                    List<CountTableCall> callList = entry.getValue();
                    AtomicLong originalNameCount = new AtomicLong(0);
                    for (CountTableCall tableCall : callList) {
                        totalCount.addAndGet(tableCall.getCount());
                        originalNameCount.addAndGet(tableCall.getCount());
                    }
                    /** 如果即将要生成的临时表已存在不应该重新生成，可能会导致之间记录丢失 **/
                    String mvTable = TableName.of(originalName).getMovingTable(-1/**不分表**/);
                    // When the moving table already exists, no progress row is inserted for it
                    // here either.
                    if(!tm.existTable(mvTable)) {
                        tm.createMovingTable(mvTable, -1, ActionUtil.getPkTypeEnum(taskEntity.getEntitynumber()));
                        ProgressUtil.insertProgressTable(taskEntity, originalName, -1, originalNameCount.get());
                    }
                }
                mainProgress.setProgressDesc_1(
                        BosRes.get("bos-xdb-manager", "ShardingDisableService_0",
                                "Start data migration, first execution..."));
                mainProgress.setMovedRecord(0);
                mainProgress.setSourceTableCount(sourceTableCount);
                mainProgress.setCurStepExecuted(true);
                // The resume branch below takes its totals from the task entity instead of
                // recounting.
                ProgressUtil.storeTotalRecord(taskEntity, totalCount.get(), mainProgress);
            } else {
                mainProgress.setProgressDesc_1(
                        BosRes.get("bos-xdb-manager", "ShardingDisableService_1",
                                "Continue Data Migration"));
                mainProgress.setTotalRecord(taskEntity.getTotalRecord());
                // On resume the moved count continues from the task's stored moving record instead
                // of restarting at zero.
                mainProgress.setMovedRecord(taskEntity.getMovingRecord());
                mainProgress.store(true);
            }
            // Only unexecuted progress rows are loaded, so shards finished in an earlier run are
            // not moved again; each row's shard table has its columns checked against the entity
            // before any work starts.
            List<ShardProgressEntity> shardProgressEntities = ShardProgressRepository.get().loadUnexecutedProgressList(taskEntity.getId(), null);
            for (ShardProgressEntity progressEntity: shardProgressEntities) {
                String tableName = progressEntity.getShardTable();
                XDBManagerUtil.checkAllShardTableColumn(tableName, taskEntity.getEntitynumber());
            }
            // An empty list is accepted only when no progress row is left unclosed; otherwise the
            // task stops with an error before any table is dropped.
            if(shardProgressEntities.isEmpty()) {
                /** 任务没有全部结束，并行移动可能会出现这种情况 **/
                if(ShardProgressRepository.get().countProgressUnclosed(taskEntity.getId()) > 0L) {
                    throw ExceptionUtil.wrap(BosRes.get("bos-xdb-manager", "DataMove_3",
                            "There are outstanding parallel migration task"));
                }
                XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler datamove doDataMoving end,"
                        + "entitynumber:{0}, taskId:{1}, progressCount:{2}", taskEntity.getEntitynumber(),
                        taskEntity.getId(), shardProgressEntities.size()));
            } else {
                /** 支持并行复制数据 **/
                if(ShardTaskConfig.isEnableMovingParallel()) {
                    // One runner is submitted per pending progress row, and try-with-resources
                    // closes the pool once every future has been handled.
                    try (ShardThreadPool threadPool = new ShardThreadPool(ShardTaskConfig.getShardWorkMaxThread(),
                            ShardTaskConfig.getShardWorkMinThread())){
                        threadPool.setTable(taskEntity.getEntitynumber());
                        threadPool.setName("XDB-DisableParallelThread-");
                        threadPool.start();
                        List<Future<Boolean>> futureList = new ArrayList<>(shardProgressEntities.size());
                        for (ShardProgressEntity progressEntity : shardProgressEntities) {
                            Future<Boolean> future = threadPool.submit(Threads.wrapCallable(new DisableMoveWorkRunner(
                                    ShardingTaskServiceHelper.assembleMoveWork(WorkType.DisableMove, progressEntity,
                                    taskEntity, mainProgress,configuration), configuration.getRoute(), progressEntity)));
                            futureList.add(future);
                        }

                        // Futures are drained in order. Once the inherited exception flag is set,
                        // the remaining ones are cancelled. The first true result marks the task
                        // paused, and later futures are still awaited. Any throwable, including
                        // interruption, goes to handleTaskInterruptedThrowable instead of ending
                        // the loop.
                        for (Future<Boolean> future : futureList) {
                            try {
                                if(isException) {
                                    future.cancel(true);
                                } else if(!isPaused) {
                                    isPaused = future.get();
                                } else {
                                    future.get();
                                }
                            } catch (Throwable throwable) {
                                handleTaskInterruptedThrowable(throwable,"ShardingDisableService future.get");
                            }
                        }
                        // This runs only after every future has been awaited or cancelled.
                        handleThreadPoolException(threadPool);
                    }
                } else {
                    // Without parallel moving, the same pending rows are processed one after
                    // another by the inherited synchronous path.
                    syncExecute(shardProgressEntities, WorkType.DisableMove);
                }

            }
            // A pause returns true before the moving tables are dropped, so a later run can resume
            // from the remaining progress rows.
            if (handleTaskPaused("ShardingDisableService", BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_0",
                    "Task Paused"))) return true;

            // A second check for unclosed progress rows, made after the move work, so the moving
            // tables are not dropped while any row is still open.
            checkTaskClosed(BosRes.get("bos-xdb-manager", "DataMove_3",
                    "There are outstanding parallel migration task"));

            mainProgress.setProgressDesc_1(
                    BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_3",
                            "Delete Intermediate Table"));
            mainProgress.store(true);
            /** ---------------清除之前遗留下的临时表------------------ **/
            for (int seq = 0; seq < configuration.getShardingConfigs().size(); seq++) {
                ShardingConfig sc = configuration.getShardingConfigs().get(seq);
                // The moving table is named with index -1, the same unsharded form used when it
                // was created above.
                String mvTable = TableName.of(sc.getTable()).getMovingTable(-1/**不分表**/);
                ActionUtil.dropTable(configuration.getRoute(), mvTable);
                tm.removeCahce(mvTable);
            }
        }

        // Both the quick and the full path reach this point. From here every configured table
        // loses its prototype and original snapshot tables, main tables also lose their map and PK
        // tables, and all shard tables are dropped.
        mainProgress.setProgressDesc_2(
                BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_4",
                        "Delete All Shard Tables"));
        mainProgress.store(true);
        /**-----------------DROP所有分表信息--------------**/
        for (ShardingConfig shardingConfig : configuration.getShardingConfigs()) {
            String tableName = shardingConfig.getTable();
            TableName tn = TableName.of(tableName);
            // 删除原型表
            ActionUtil.dropTable(configuration.getRoute(), tn.getPrototypeTable());
            // 删除原始快照表
            ActionUtil.dropTable(configuration.getRoute(), tn.getOriginalsnapTable());
            mainProgress.setProgressDesc_1(
                    BosRes.get("bos-xdb-manager", "ActionUtil_0", "Drop Prototype Table: {0}",
                            new Object[] { tn.getPrototypeTable() }));
            mainProgress.store(true);
            // Map and PK tables are dropped only for main-table configurations.
            if (shardingConfig instanceof MainTableConfig) {
                // 删除Map表
                ActionUtil.dropTable(configuration.getRoute(), tn.getMapTable());
                mainProgress.setProgressDesc_1(
                        BosRes.get("bos-xdb-manager", "ActionUtil_1", "Drop Map Table: {0}",
                                new Object[] { tn.getMapTable() }));
                mainProgress.store(true);
                // 删除PK表
                ActionUtil.dropTable(configuration.getRoute(), tn.getPKTable());
                mainProgress.setProgressDesc_1(
                        BosRes.get("bos-xdb-manager", "ActionUtil_2", "Drop Pk Table: {0}",
                                new Object[] { tn.getPKTable() }));
                mainProgress.store(true);
            }
            // The table manager's cache for this table is cleared before its shard list is read
            // for the drop loop below.
            tm.clearCahce(tableName);
            // 删除分表
            for (String shardingTable : tm.getShardingTable(tableName)) {
                ActionUtil.dropTable(configuration.getRoute(), shardingTable);
                // The progress message is set and stored after each shard drop, so a failure
                // partway leaves the last dropped shard named in the progress.
                mainProgress.setProgressDesc_1(
                        BosRes.get("bos-xdb-manager", "ActionUtil_3", "Drop Shard Table: {0}",
                                new Object[] { shardingTable }));
                mainProgress.store(true);
            }
        }

        mainProgress.setProgressDesc_1(
                BosRes.get("bos-xdb-manager", "DataMove_4", "Data Migration Complete"));
        mainProgress.store(true);
        // False reports that the task completed rather than paused.
        return false;
    }

}
