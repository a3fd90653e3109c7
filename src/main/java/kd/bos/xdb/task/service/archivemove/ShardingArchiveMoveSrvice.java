/*
 * Moves archived shard tables of one entity from their original databases to their archive target
 * routes, resuming where an earlier run stopped. On first execution it builds the sharding
 * metadata table, counts rows of each existing shard table in parallel, and writes one progress
 * row per table with its source and target routes. On a resumed run it restores the totals from
 * the task entity instead. It then runs the unexecuted progress rows on a thread pool of
 * ArchiveMoveWorkRunner instances or serially, returns early on pause, and requires every progress
 * row to be closed. After that it drops the shard tables from the original databases, rewrites the
 * primary-key index routes and removes the metadata table. mainProgress is persisted between
 * stages so that a restart can skip the stages already done.
 */
package kd.bos.xdb.task.service.archivemove;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardArchiRouteEntity;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.service.action.parallel.ShardThreadPool;
import kd.bos.xdb.service.calc.CountShardingTableCall;
import kd.bos.xdb.service.calc.CountTableCall;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.ProgressUtil;
import kd.bos.xdb.task.service.ShardingTaskServiceAbst;
import kd.bos.xdb.task.service.ShardingTaskServiceHelper;
import kd.bos.xdb.task.service.WorkType;
import kd.bos.xdb.task.service.archivemove.work.ArchiveMoveWorkRunner;
import kd.bos.xdb.util.Threads;

public class ShardingArchiveMoveSrvice extends ShardingTaskServiceAbst {


    public ShardingArchiveMoveSrvice(ShardTaskEntity taskEntity, Configuration configuration) {
        super(taskEntity, configuration, ShardTaskNodeEnum.CROSSMOVE);
    }

    /**
     * Returns true only when the task was paused during migration, so the caller can resume it
     * later. Every other completed path, including the case with no archive routes, returns false.
     */
    @Override
    public boolean doSharding() throws Exception {
        //initial
        mainProgress.setTerminable(true);
        // Persists the terminable flag before any work starts, so the task can be stopped while
        // rows are still being moved.
        mainProgress.store(false);
        List<ShardArchiRouteEntity> shardArchiRouteEntities = configuration.getShardArchiRouteEntities();
        // The current-step flag is set only after the counts and progress rows have been written,
        // so a resumed task does not count again or insert duplicate progress rows.
        if (!mainProgress.isCurStepExecuted()) {
            // Keyed by shard index so that each count result can be matched back to its route.
            // Collectors.toMap throws IllegalStateException if two routes share an index.
            Map<Long, ShardArchiRouteEntity> archiRouteMap = shardArchiRouteEntities.stream()
                    .collect(Collectors.toMap(ShardArchiRouteEntity::getIndex, Function.identity()));
            // With no archive routes nothing is created or moved, and the task ends after storing
            // the message.
            if (shardArchiRouteEntities.isEmpty()) {
                mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_0", "No changes in sharding table routing"));
                mainProgress.store(true);
                return false;//do not need to create rt_table
            }
            //create shardingdatabasemetatable
            ShardingArchiveMoveHelper.createShardingDatabaseMetaTable(taskEntity, configuration, mainProgress);
            AtomicLong totalCount = new AtomicLong(0);

            //统计源表在每个原库中各存档分表的记录数,表数量=分片配置数*存档路由数
            List<Future<CountTableCall>> results = new ArrayList<>(shardArchiRouteEntities.size());
            // Counts the expected tables, not the ones found. For example, 2 sharding configs with
            // 3 routes give 6, even if one table is missing.
            int sourceTableCount = 0;
            for (int seq = 0; seq < configuration.getShardingConfigs().size(); seq++) {
                ShardingConfig sc = configuration.getShardingConfigs().get(seq);
                TableName originalTable = TableName.of(sc.getTable());
                String originalName = originalTable.getOriginalName();
                sourceTableCount += shardArchiRouteEntities.size();
                for (ShardArchiRouteEntity archiRouteEntity : shardArchiRouteEntities) {
                    DBRoute route = DBRoute.of(archiRouteEntity.getOriginalRoute());
                    String shardTable = TableName.of(originalName).getShardingTable(archiRouteEntity.getIndex());
                    // A missing shard table is only logged and gets no progress row, so it is
                    // neither moved nor dropped later.
                    if (DB.exitsTableForManager(route, shardTable)) {
                        results.add(calcCountPools.submit(Threads.wrapCallable(new CountShardingTableCall(route, shardTable, originalName))));
                    } else {
                        String error = MessageFormat.format("ShardTaskMovingHandler TaskContainer original table not exits, taskId:{0}, entitynumber:{1}, originalRoute:{2}, shardTable:{3}",
                                taskEntity.getId(), taskEntity.getEntitynumber(), route.getRouteKey(), shardTable);
                        ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), error, "TABLENOTEXITS");
                    }
                }
            }

            //根据每个分表count结果，将对应的进度插入ProgressTable
            List<CountTableCall> countTableCalls = new ArrayList<>(results.size());
            // Blocks until every count finishes. A failed count surfaces here as an
            // ExecutionException and aborts the task before any progress row is inserted.
            for (Future<CountTableCall> f : results) {
                countTableCalls.add(f.get());
            }
            for (CountTableCall tableCall : countTableCalls) {
                String shardTable = tableCall.getShardTable();
                TableName tableName = TableName.of(shardTable);//未带hash值则属于原型表
                long count = tableCall.getCount();
                totalCount.addAndGet(count);
                // A table name without a hash suffix is the prototype table and is looked up under
                // index -1 in the route map.
                long shardingIndex = tableName.isPrototypeTable()
                        ? -1L
                        : tableName.getShardingIndex();
                ShardArchiRouteEntity routeEntity = archiRouteMap.get(shardingIndex);
                ProgressUtil.insertProgressTable(taskEntity, shardTable, shardingIndex, count
                        , routeEntity.getOriginalRoute(), routeEntity.getTargetRoute());
            }

            mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_2", "Start sharding archive data migration, first execution..."));
            mainProgress.setMovedRecord(0);
            mainProgress.setSourceTableCount(sourceTableCount);
            // Marked before the total is stored, so the next run takes the resume branch.
            mainProgress.setCurStepExecuted(true);//设定当前步骤已经执行，继续任务时表示读取配置及创建临时表已经完成
            ProgressUtil.storeTotalRecord(taskEntity, totalCount.get(), mainProgress);
        } else {
            mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_3", "Continue sharding archive data migration"));
            // Restores the record counters from the task entity so that a resumed run continues
            // its percentage instead of restarting at zero.
            mainProgress.setTotalRecord(taskEntity.getTotalRecord());
            mainProgress.setMovedRecord(taskEntity.getMovingRecord());
            mainProgress.store(true);
        }
        // 查询进度表，并行或串行执行数据迁移
        List<ShardProgressEntity> shardProgressEntities = ShardProgressRepository.get().loadUnexecutedProgressList(taskEntity.getId(), null);
        // 如果无可用working 就跳过了
        if (shardProgressEntities.isEmpty()) {
            // If nothing is left to start but some rows are still open, another worker still holds
            // them, and finishing now would drop tables that are still being moved.
            long unclosed = ShardProgressRepository.get().countProgressUnclosed(taskEntity.getId());
            if (unclosed > 0) {
                // 有未关闭的
                throw ExceptionUtil.wrap(BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_4", "There are unfinished parallel sharding archive migration tasks"));
            }
            XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler archiveMove doArchiveMoving end,entitynumber:{0}, taskId:{1}, progressCount:{2}", taskEntity.getEntitynumber(), taskEntity.getId(), shardProgressEntities.size()));
        } else {
            if (ShardTaskConfig.isEnableMovingParallel()) {
                // The try-with-resources closes the pool after every future has been waited on.
                try (ShardThreadPool threadPool = new ShardThreadPool(ShardTaskConfig.getShardWorkMaxThread(), ShardTaskConfig.getShardWorkMinThread())) {
                    threadPool.setTable(taskEntity.getEntitynumber());
                    threadPool.setName("XDB-ArchiveMoveParallelThread-");
                    threadPool.start();
                    List<Future<Boolean>> futureList = new ArrayList<>(shardProgressEntities.size());
                    for (ShardProgressEntity progressEntity : shardProgressEntities) {
                        Future<Boolean> future = threadPool.submit(Threads.wrapCallable(new ArchiveMoveWorkRunner(
                                ShardingTaskServiceHelper.assembleMoveWork(WorkType.ArchiveMove, progressEntity, taskEntity,
                                        mainProgress, configuration), configuration.getRoute(), progressEntity)));
                        futureList.add(future);
                    }
                    for (Future<Boolean> future : futureList) {
                        try {
                            // Once isException is set, the remaining futures are cancelled. Until
                            // a pause is seen, each runner's result becomes isPaused. After a
                            // pause, the remaining futures are still awaited but their results are
                            // ignored.
                            if (isException) {
                                future.cancel(true);
                            } else if (!isPaused) {
                                isPaused = future.get();
                            } else {
                                future.get();
                            }
                        } catch (Throwable e) {
                            // Errors from a single future go to the shared handler, and the loop
                            // goes on to the next future.
                            this.handleTaskInterruptedThrowable(e, "ShardingArchiveMoveService future.get");
                        }
                    }
                    // Checked only after all futures are settled, so failures recorded by the pool
                    // itself are also raised.
                    this.handleThreadPoolException(threadPool);
                }
            } else {
                syncExecute(shardProgressEntities, WorkType.ArchiveMove);
            }
        }
        // 可能存在暂停中断
        if (this.handleTaskPaused("ShardingArchiveMoveService", BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_5", "Task Paused"))) {
            return true;
        }

        //判断closed状态是否都完成（进度表中全部都closed了）
        //如果有未关闭的，抛出异常有节点未完成任务
        checkTaskClosed(BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_6", "There are unfinished parallel migration tasks"));
        // From here on, source tables are dropped and routes rewritten, so stopping the task
        // part-way would leave an inconsistent state.
        mainProgress.setTerminable(false);//不可以停止了
        mainProgress.store(false);
        //执行原库剩下的分表的删除
        mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_7", "Drop sharding table in original database"));
        mainProgress.store(true);
        List<ShardProgressEntity> entityList = ShardProgressRepository.get().loadProgressList(taskEntity.getId());
        // Resume point for dropping. movingShardingIndex holds the id of the last dropped progress
        // row, so rows with a smaller or equal id are skipped. For example, a stored value of 4
        // gives from = 5.
        int from = (int) mainProgress.getMovingShardingIndex() + 1;
        for (ShardProgressEntity progressEntity : entityList) {
            if (progressEntity.getId() >= from) {
                String shardTable = progressEntity.getShardTable();
                ActionUtil.dropTable(DBRoute.of(progressEntity.getOriginalRoute()), shardTable);
                // Stored after each drop so that a crash between drops resumes after the last
                // table that was actually dropped.
                mainProgress.setMovingShardingIndex(progressEntity.getId());
                mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_8", "Drop") + shardTable);
                mainProgress.store(true);
            }
        }
        /**
         * 删除主键索引表中的原路由，存档目标库与主库不同时再插入新路由
         */
        mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_10", "Delete data in original database pk index table"));
        mainProgress.store(true);
        ShardingArchiveMoveHelper.createRTTable(taskEntity, configuration.getMainTable());
        // The old route for each archived index is removed from the main route's index table. A
        // new entry is added only when the target differs from the main route key, compared
        // without case.
        for (ShardArchiRouteEntity archiRouteEntity : shardArchiRouteEntities) {
            ShardingArchiveMoveHelper.deleteShardingIndexRoute(archiRouteEntity.getIndex(), configuration.getMainTable(), configuration.getRoute());
            if (!archiRouteEntity.getTargetRoute().equalsIgnoreCase(configuration.getRoute().getRouteKey())) {
                ShardingArchiveMoveHelper.insertShardingIndexRoute(archiRouteEntity.getIndex(), archiRouteEntity.getTargetRoute(), configuration.getMainTable(), configuration.getRoute());
            }
        }
        //dropp shardingdatabasemetatable
        ShardingArchiveMoveHelper.dropShardingDatabaseMetaTable(configuration, mainProgress, false);
        ShardingArchiveMoveHelper.insertShardArchiKanban(taskEntity);
        return false;
    }

}
