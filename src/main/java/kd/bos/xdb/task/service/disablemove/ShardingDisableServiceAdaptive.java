/*
 * Turns sharding off for an entity by moving rows from its shard tables back into the original
 * tables, then dropping every sharding table and clearing the entity's archive plan and kanban.
 * Unless quick disable is configured, the first run counts rows in every shard table on a count
 * pool, writes one progress row per counted table, backs up the existing original tables and marks
 * the step as executed. Both first and resumed runs then execute the unexecuted progress rows, in
 * parallel or one by one. The shared mainProgress is stored after each step, and a true result
 * means the task paused before cleanup.
 */
package kd.bos.xdb.task.service.disablemove;

import com.alibaba.druid.util.StringUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.repository.ShardArchiKanbanRepository;
import kd.bos.xdb.repository.ShardArchiRepository;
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
 * Runs as the DATAMOVE node of a shard task; mainProgress, configuration, calcCountPools, isPaused
 * and isException are inherited fields shared with the parallel and synchronous execution helpers.
 */
public final class ShardingDisableServiceAdaptive extends ShardingTaskServiceAbst {
    private static final Log logger = LogFactory.getLog(ShardingDisableServiceAdaptive.class);

    public ShardingDisableServiceAdaptive(ShardTaskEntity taskEntity, Configuration configuration) {
        super(taskEntity, configuration, ShardTaskNodeEnum.DATAMOVE);
    }

    /**
     * Returns true when work paused and the task must be resumed later, or false after the data is
     * moved and all sharding tables are gone; a failing step throws and leaves progress rows for a
     * retry.
     */
    @Override
    public boolean doSharding() throws Exception {
        TableManager tm = XDBConfig.getTableManager();
        // In quick mode no data is moved; the method goes straight to dropping the shard,
        // prototype and helper tables below.
        if (!ShardTaskConfig.isShardingMovingDisableQuick()) {
            if (!mainProgress.isCurStepExecuted()) {//是否执行迁移任务，如迁移任务没有执行，则进行启动初始化
                // totalCount sums the counts of every counted table and becomes the task's total
                // record count, against which moved records are measured.
                AtomicLong totalCount = new AtomicLong(0);
                //原始表数据量统计结果
                List<Future<CountTableCall>> results = new ArrayList<>(configuration.getShardingConfigs().size());
                //当前原始表总共对应的分片表的数量
                int sourceTableCount = 0;
                // sourceTableCount adds the number of shard tables per config, so a config without
                // shard tables adds zero but still gets one count task against its prototype table
                // on the configured route.
                for (int seq = 0; seq < configuration.getShardingConfigs().size(); seq++) {
                    final ShardingConfig sc = configuration.getShardingConfigs().get(seq);
                    String originalName = TableName.of(sc.getTable()).getOriginalName();
                    List<String> shardTables = Arrays.asList(tm.getShardingTable(originalName));
                    sourceTableCount += shardTables.size();
                    if (shardTables.size() == 0) {//没有分片表，统计原型表数量
                        results.add(calcCountPools.submit(Threads.wrapCallable(new CountShardingTableCall(configuration.getRoute(), TableName.of(originalName).getPrototypeTable(), originalName))));
                    } else {
                        for (String shardTable : shardTables) {
                            // Each shard may sit on its own database route, so the count runs on
                            // the route resolved for that shard name, not on the configured route.
                            DBRoute dbRoute = DBRoute.of(getRouteOfTable(shardTable));
                            results.add(calcCountPools.submit(Threads.wrapCallable(new CountShardingTableCall(dbRoute, shardTable, originalName))));
                        }
                    }
                }
                //统计原始表数据量
                List<CountTableCall> countTableCalls = new ArrayList<>(results.size());
                // Futures are joined in submission order; any failed count throws here, before any
                // progress row, moving table or backup is created.
                for (Future<CountTableCall> f : results) {
                    countTableCalls.add(f.get());
                }
                // Counts are grouped per original table. For example, shards t$1 and t$2 of table
                // t with 100 and 50 rows add 150 to totalCount and give two progress rows.
                Map<String, List<CountTableCall>> originalNameMap = countTableCalls.stream().collect(Collectors.groupingBy(CountTableCall::getOriginalName));
                for (Map.Entry<String, List<CountTableCall>> entry : originalNameMap.entrySet()) {
                    final String originalName = entry.getKey();
                    final List<CountTableCall> callList = entry.getValue();
                    AtomicLong originalNameCount = new AtomicLong(0);
                    for (CountTableCall tableCall : callList) {
                        totalCount.addAndGet(tableCall.getCount());
                        originalNameCount.addAndGet(tableCall.getCount());
                    }
                    // The moving table with id -1 acts as a marker: once it exists for an original
                    // table, its progress rows are not inserted again on a later first-run
                    // attempt.
                    String mvTable = TableName.of(originalName).getMovingTable(-1L);
                    if (!tm.existTable(mvTable)) {
                        for (CountTableCall countTableCall : entry.getValue()) {
                            String shardTable = countTableCall.getShardTable();
                            long count = countTableCall.getCount();
                            // One progress row per counted table, holding its row count, the route
                            // it lives on and the configured route key; these rows are what the
                            // migration step later loads and runs.
                            ProgressUtil.insertProgressTable(this.taskEntity, shardTable, -1L, count, getRouteOfTable(shardTable), this.configuration.getRoute().getRouteKey());
                        }
                        tm.createMovingTable(mvTable, -1L, ActionUtil.getPkTypeEnum(this.taskEntity.getEntitynumber()));
                    }
                }
                // bakTableSet stops a table listed by more than one config from being backed up
                // twice.
                Set<String> bakTableSet = new HashSet<>();
                DBRoute route = this.configuration.getRoute();
                for (int seq = 0; seq < this.configuration.getShardingConfigs().size(); seq++) {
                    String table = this.configuration.getShardingConfigs().get(seq).getTable();
                    // 存在的原始表备份一份bak表
                    if (DB.exitsTableForManager(route, table) && !bakTableSet.contains(table)) {
                        // An older $bak copy is dropped first so the backup of the current table
                        // can be made under the same name; the cache is then cleared because the
                        // table changed.
                        if (DB.exitsTable(route, table + "$bak")) {
                            ActionUtil.dropTable(route, table + "$bak");
                        }
                        ActionUtil.backupTable(route, table);
                        tm.clearCahce(table);
                        bakTableSet.add(table);
                        this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingDisableService_2", "Bakup") + table);
                        this.mainProgress.store();
                    }
                }
                // Setting curStepExecuted makes a later run take the resume branch instead of
                // counting and backing up again.
                this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingDisableService_0", "Start data migration, first execution..."));
                this.mainProgress.setMovedRecord(0L);
                this.mainProgress.setSourceTableCount(sourceTableCount);
                this.mainProgress.setCurStepExecuted(true);
                ProgressUtil.storeTotalRecord(this.taskEntity, totalCount.get(), this.mainProgress);
            } else {
                // On resume the totals come from the persisted task entity, so moved-record
                // progress continues from where the previous run stopped.
                this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingDisableService_1", "Continue Data Migration"));
                mainProgress.setTotalRecord(taskEntity.getTotalRecord());
                mainProgress.setMovedRecord(this.taskEntity.getMovingRecord());
                mainProgress.store(true);
            }
            // Shard table columns are checked for each configured table before any rows are moved
            // into the original tables.
            for (ShardingConfig shardingConfig : this.configuration.getShardingConfigs()) {
                String tableName = shardingConfig.getTable();
                XDBManagerUtil.checkAllShardTableColumn(tableName, this.taskEntity.getEntitynumber());
            }
            for (int seq = 0; seq < this.configuration.getShardingConfigs().size(); seq++) {
                String table = this.configuration.getShardingConfigs().get(seq).getTable();
                // A missing original table is recreated; the flag passed tells createOriginalTable
                // whether an original snapshot table exists for it.
                if (!tm.existTable(table)) {
                    tm.createOriginalTable(table, tm.existTable(TableName.of(table).getOriginalsnapTable()));
                    this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingDisableService_3", "Create table") + table);
                    this.mainProgress.store();
                }
            }
            // An empty list with unclosed progress rows means other workers are still moving data,
            // so the task fails rather than dropping tables under them.
            List<ShardProgressEntity> shardProgressEntities = ShardProgressRepository.get().loadUnexecutedProgressList(taskEntity.getId(), null);
            if (shardProgressEntities.isEmpty()) {
                if (ShardProgressRepository.get().countProgressUnclosed(taskEntity.getId()) > 0) { // 检查还有是否存在正在执行的任务
                    throw ExceptionUtil.wrap(BosRes.get("bos-xdb-manager", "DataMove_3", "There are outstanding parallel migration task"));
                }
                XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler datamove doDataMoving end,entitynumber:{0}, taskId:{1}, progressCount:{2}", taskEntity.getEntitynumber(), taskEntity.getId(), shardProgressEntities.size()));
            } else {
                // Parallel mode submits one DisableMoveWorkRunner per unexecuted progress row to a
                // pool sized by the configured min and max threads; the try block closes the pool
                // when done.
                if (ShardTaskConfig.isEnableMovingParallel()) {
                    logger.info("sharddisable threadpool: maxthreads:" + ShardTaskConfig.getShardWorkMaxThread() + ", minthreads:" + ShardTaskConfig.getShardWorkMinThread());
                    try (ShardThreadPool threadPool = new ShardThreadPool(ShardTaskConfig.getShardWorkMaxThread(), ShardTaskConfig.getShardWorkMinThread())) {
                        threadPool.setTable(taskEntity.getEntitynumber());
                        threadPool.setName("XDB-DisableParallelThread-");
                        threadPool.start();
                        List<Future<Boolean>> futureList = new ArrayList<>(shardProgressEntities.size());
                        for (ShardProgressEntity progressEntity : shardProgressEntities) {
                            Future<Boolean> future = threadPool.submit(Threads.wrapCallable(new DisableMoveWorkRunner(ShardingTaskServiceHelper.assembleMoveWork(WorkType.DisableAdaptiveMove, progressEntity,
                                    taskEntity, mainProgress, configuration), this.configuration.getRoute(), progressEntity)));
                            futureList.add(future);
                        }
                        // Every future is visited: once isException is set the rest are cancelled,
                        // the first true result sets isPaused, and after a pause the remaining
                        // workers are still awaited so none is left running.
                        for (final Future<Boolean> future : futureList) {
                            try {
                                if (isException) {//已出现异常，取消全部
                                    future.cancel(true);
                                } else if (!this.isPaused) {//如果之前没有挂起
                                    isPaused = future.get();
                                } else {
                                    future.get();//等待任务结束
                                }
                            } catch (Throwable e) {
                                // Errors from a single worker are routed to the shared
                                // interruption handler instead of ending the loop, so later
                                // futures are still cancelled or awaited.
                                handleTaskInterruptedThrowable(e, "ShardingDisableServiceAdaptive future.get");//中断异常
                            }
                        }
                        // Worker failures recorded by the pool are raised only after all futures
                        // have been handled.
                        handleThreadPoolException(threadPool);
                    }
                } else {
                    // Without parallel mode the same progress rows run one after another in this
                    // thread.
                    syncExecute(shardProgressEntities, WorkType.DisableAdaptiveMove);
                }
            }
            // A pause returns before cleanup, so moving tables and progress rows remain for the
            // resumed run.
            if (handleTaskPaused("ShardingDisableServiceAdaptive", BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_0", "Task Paused"))) {
                return true;
            }
            // All parallel work must be closed before the intermediate moving tables are dropped.
            checkTaskClosed(BosRes.get("bos-xdb-manager", "DataMove_3", "There are outstanding parallel migration task"));
            this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_3", "Delete Intermediate Table"));
            this.mainProgress.store(true);
            // Drops the -1 moving table of every config and removes it from the table manager
            // cache, as it is no longer needed once the rows are moved.
            for (int seq = 0; seq < this.configuration.getShardingConfigs().size(); seq++) {
                final ShardingConfig sc = this.configuration.getShardingConfigs().get(seq);
                String mvTable = TableName.of(sc.getTable()).getMovingTable(-1L);
                ActionUtil.dropTable(this.configuration.getRoute(), mvTable);
                tm.removeCahce(mvTable);
            }
        }
        // Cleanup is reached both in quick mode and after a completed move.
        this.mainProgress.setProgressDesc_2(BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_4", "Delete All Shard Tables"));
        this.mainProgress.store(true);
        MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getConfigByEntity(taskEntity.getEntitynumber());
        // Archive routes come from the entity's main table config and are searched below for
        // leftover prototype and PK tables.
        Set<String> archiveRoutes = mainConfig.getOptions().getIndexRoute().getAllArchiveRoutes();
        for (ShardingConfig shardingConfig : this.configuration.getShardingConfigs()) {
            String tableName = shardingConfig.getTable();
            TableName tn = TableName.of(tableName);
            ActionUtil.dropTable(this.configuration.getRoute(), tn.getPrototypeTable());
            ActionUtil.dropTable(this.configuration.getRoute(), tn.getOriginalsnapTable());
            this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_0", "Drop Prototype Table: {0}", tn.getPrototypeTable()));
            this.mainProgress.store(true);
            //主表处理
            if (shardingConfig instanceof MainTableConfig) {
                // Map, PK and RT tables are dropped only for the main table config; other configs
                // skip them.
                ActionUtil.dropTable(this.configuration.getRoute(), tn.getMapTable());
                this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_1", "Drop Map Table: {0}", tn.getMapTable()));
                this.mainProgress.store(true);
                ActionUtil.dropTable(this.configuration.getRoute(), tn.getPKTable());
                this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_2", "Drop Pk Table: {0}", tn.getPKTable()));
                this.mainProgress.store(true);
                ActionUtil.dropTable(this.configuration.getRoute(), tn.getRTTable());
                this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_6", "Drop RT Table: {0}", tn.getRTTable()));
                this.mainProgress.store(true);
            }
            //归档原型表处理
            for (String archiveRoute : archiveRoutes) {
                if (DB.exitsTable(DBRoute.of(archiveRoute), tn.getPrototypeTable())) {
                    ActionUtil.dropTable(DBRoute.of(archiveRoute), tn.getPrototypeTable());
                    this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_5", "Drop shard prototype table: {0}, archive route: {1}", tn.getPrototypeTable(), archiveRoute));
                    this.mainProgress.store(true);
                }
            }
            //归档PK表处理
            for (String archiveRoute : archiveRoutes) {
                if (DB.exitsTable(DBRoute.of(archiveRoute), tn.getPKTable())) {
                    ActionUtil.dropTable(DBRoute.of(archiveRoute), tn.getPKTable());
                    this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_5", "Drop shard prototype table: {0}, archive route: {1}", tn.getPKTable(), archiveRoute));
                    this.mainProgress.store(true);
                }
            }
            // The table's cache entry is cleared before its shard tables are listed and dropped.
            tm.clearCahce(tableName);
            //删除分片表
            for (String shardingTable : tm.getShardingTable(tableName)) {
                // Each shard is dropped on its own resolved route, matching the route used to
                // count it.
                DBRoute dbRoute = DBRoute.of(getRouteOfTable(shardingTable));
                ActionUtil.dropTable(dbRoute, shardingTable);
                this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_3", "Drop Shard Table: {0}", shardingTable));
                this.mainProgress.store(true);
            }
        }
        //删除迁移方案
        ShardArchiRepository.get().clearArchi(taskEntity.getEntitynumber());
        //删除迁移看板
        ShardArchiKanbanRepository.get().clearArchiKanban(taskEntity.getEntitynumber());
        // Returning false tells the caller the task finished and is not paused.
        this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "DataMove_4", "Data Migration Complete"));
        this.mainProgress.store(true);
        return false;
    }

    /**
     * Resolves a shard table's route through the index route of its original table's main config;
     * an empty result falls back to the main config's default route key, so a shard without its
     * own route uses the entity's default database.
     */
    private String getRouteOfTable(String tableName) {
        String originalName = TableName.of(tableName).getOriginalName();
        MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getMainConfig(originalName);
        String curRoute = mainConfig.getOptions().getIndexRoute().getRoute(tableName);
        return StringUtils.isEmpty(curRoute) ? mainConfig.getOptions().getDbRouteKey() : curRoute;
    }
}
