/*
 * Runs the index-move step of a sharding task. It checks that the fast index setting may be
 * applied and, when index primary keys are used, prepares a PK temp table on the main route and on
 * each archive route. On the first run it counts every shard table and seeds progress rows and
 * moving tables; on later runs it restores totals from the task entity instead. Unexecuted
 * progress rows are then processed in a thread pool or synchronously. Afterwards the moving tables
 * are dropped, the PK temp table replaces the PK table on each route, and the strategy parameters
 * are rewritten with the new indices, storing mainProgress after each phase.
 */
package kd.bos.xdb.task.service.indexmove;

import com.alibaba.druid.util.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.service.action.parallel.ShardThreadPool;
import kd.bos.xdb.service.calc.CountShardingTableCall;
import kd.bos.xdb.service.calc.CountTableCall;
import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.ProgressUtil;
import kd.bos.xdb.task.service.ShardingTaskServiceAbst;
import kd.bos.xdb.task.service.ShardingTaskServiceHelper;
import kd.bos.xdb.task.service.WorkType;
import kd.bos.xdb.task.service.indexmove.work.IndexMoveWorkRunner;
import kd.bos.xdb.util.Threads;

public class ShardingIndexMoveService extends ShardingTaskServiceAbst {

    /**
     * Table manager taken from XDBConfig; used to list shard tables, create and drop moving
     * tables, create PK temp tables and clear its cache.
     */
    private TableManager tm;

    public ShardingIndexMoveService(ShardTaskEntity taskEntity, Configuration configuration) {
        super(taskEntity, configuration, ShardTaskNodeEnum.INDEXMOVE);
        tm = XDBConfig.getTableManager();
    }

    @Override
    public boolean doSharding() throws Exception {
        // These index definitions become the indexes of any PK temp table created below.
        Set<IndexDefine> fastIndexDefineSet = configuration.getFastIndexDefineSet();
        // When validation fails, only a progress description is stored and the method returns
        // false without moving any data.
        if (!XDBManagerUtil.validateFastIndexConfigurable(configuration.getFastIndex(), configuration.getLastFastIndex())) {
            mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_1", "Continue Index Data Migration"));
            mainProgress.store(true);
            return false;
        }
        boolean useIndexPK = configuration.getMainShardingConfig().isIndexPK();
        TableName mainTN = TableName.of(configuration.getMainTable());
        if (useIndexPK) {
            MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getConfigByEntity(taskEntity.getEntitynumber());
            Set<String> allShardRoutes = mainConfig.getOptions().getIndexRoute().getAllArchiveRoutes();
            // The main route key is added to the archive routes so that the temp table exists on
            // every route the rename phase later visits.
            allShardRoutes.add(configuration.getRoute().getRouteKey());
            for (String shardRoute : allShardRoutes) {
                String pkTempTable = TableName.of(mainTN.getPKTempTable()).getPKTempTable();
                // The table is created only when missing, so a resumed task keeps a temp table
                // that was filled earlier.
                if (!DB.exitsTable(DBRoute.of(shardRoute), pkTempTable)) {
                    tm.createPKTempTable(shardRoute, pkTempTable, XDBManagerUtil.getPkTypeEnum(taskEntity.getEntitynumber()), configuration.getMainShardingConfig().getOptions().getDataRowsRange(), fastIndexDefineSet.toArray(new IndexDefine[fastIndexDefineSet.size()]));
                }
            }
        }
        // The executed flag is set at the end of initProgressTable, so a resumed task skips
        // recounting and restores the total and moved counts from the task entity.
        if (!mainProgress.isCurStepExecuted()) {
            initProgressTable();
        } else {
            mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_1", "Continue Index Data Migration"));
            mainProgress.setTotalRecord(taskEntity.getTotalRecord());
            mainProgress.setMovedRecord(taskEntity.getMovingRecord());
            mainProgress.store(true);
        }
        List<ShardProgressEntity> shardProgressEntities = ShardProgressRepository.get().loadUnexecutedProgressList(taskEntity.getId(), null);
        // An empty list combined with progress rows that are still unclosed means other workers
        // have not finished, and the task fails rather than cleaning up under them.
        if (shardProgressEntities.isEmpty()) {
            if (ShardProgressRepository.get().countProgressUnclosed(taskEntity.getId()) > 0L)
                throw ExceptionUtil.wrap(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_2", "There are outstanding parallel index migration task"));
            XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler indexMove doIndexMoving end,entitynumber:{0}, taskId:{1}, progressCount:{2}", taskEntity.getEntitynumber(), taskEntity.getId(), shardProgressEntities.size()));
        } else if (ShardTaskConfig.isEnableMovingParallel()) {
            // Try-with-resources closes the pool once every future has been handled.
            try (ShardThreadPool threadPool = new ShardThreadPool(ShardTaskConfig.getShardWorkMaxThread(), ShardTaskConfig.getShardWorkMinThread())) {
                threadPool.setTable(taskEntity.getEntitynumber());
                threadPool.setName("XDB-IndexMoveParallelThread-");
                threadPool.start();
                List<Future<Boolean>> futureList = new ArrayList<>(shardProgressEntities.size());
                for (ShardProgressEntity progressEntity : shardProgressEntities) {
                    Future<Boolean> future = threadPool.submit(Threads.wrapCallable(new IndexMoveWorkRunner(ShardingTaskServiceHelper.assembleMoveWork(WorkType.IndexMove, progressEntity, taskEntity, this.mainProgress, this.configuration), this.configuration.getRoute(), progressEntity)));
                    futureList.add(future);
                }
                // Futures are handled in submission order. Once isException is true, the remaining
                // ones are cancelled. isPaused keeps the first true result: with results false,
                // true, false it becomes true at the second future, and the third is only awaited.
                for (Future<Boolean> future : futureList) {
                    try {
                        if (this.isException) {
                            future.cancel(true);
                            continue;
                        }
                        if (!this.isPaused) {
                            this.isPaused = future.get();
                            continue;
                        }
                        future.get();
                    } catch (Throwable e) {
                        // Any failure from get, including interruption, goes to the shared handler
                        // instead of ending the loop, so later futures are still visited.
                        handleTaskInterruptedThrowable(e, "ShardingIndexMoveService future.get");
                    }
                }
                // This runs after all futures are settled, so exceptions recorded by the pool are
                // handled only once every submitted work has finished or been cancelled.
                handleThreadPoolException(threadPool);
            }
        } else {
            syncExecute(shardProgressEntities, WorkType.IndexMove);
        }
        // A paused task returns true before cleanup, so the moving tables and PK temp tables
        // survive for the next run.
        if (handleTaskPaused("ShardingIndexMoveService", BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_3", "Task Paused")))
            return true;
        checkTaskClosed(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_4", "There are outstanding parallel migration task"));
        this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_5", "Delete Intermediate Table"));
        this.mainProgress.store(true);
        ShardingConfig sc = this.configuration.getMainShardingConfig();
        List<String> shardTables = Arrays.asList(this.tm.getShardingTable(TableName.of(sc.getTable()).getOriginalName()));
        // With no shard tables, initProgressTable seeded one moving table for the prototype table
        // with index -1, so the same index names the table to drop here.
        if (shardTables.isEmpty()) {
            String mvTable = mainTN.getMovingTable(-1L);
            ActionUtil.dropTable(this.configuration.getRoute(), mvTable);
            this.tm.removeCahce(mvTable);
        } else {
            for (String shardTable : shardTables) {
                TableName tableName = TableName.of(shardTable);
                String mvTable = tableName.getMovingTable(tableName.getShardingIndex());
                ActionUtil.dropTable(this.configuration.getRoute(), mvTable);
                this.tm.removeCahce(mvTable);
            }
        }
        // The flag is stored after every route is handled, so a finished rename phase is not
        // repeated on a later run.
        if (!this.mainProgress.isRenamePkTempTable()) {
            MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getConfigByEntity(this.taskEntity.getEntitynumber());
            Set<String> allShardRoutes = mainConfig.getOptions().getIndexRoute().getAllArchiveRoutes();
            allShardRoutes.add(this.configuration.getRoute().getRouteKey());
            for (String routeStr : allShardRoutes) {
                DBRoute archiveRoute = DBRoute.of(routeStr);
                // An existing PK table that has rows is kept, and the temp table dropped, when the
                // temp table is missing or empty. In every other case the PK table is dropped and
                // replaced by the temp table.
                boolean existPKTempData = countPKData(mainTN.getPKTempTable(), archiveRoute);
                boolean existPKData = countPKData(mainTN.getPKTable(), archiveRoute);
                if (!existPKTempData && existPKData) {
                    ActionUtil.dropTable(archiveRoute, mainTN.getPKTempTable());
                    this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_6", "Remove PK Temporary Table"));
                    continue;
                }
                ActionUtil.dropTable(archiveRoute, mainTN.getPKTable());
                ActionUtil.renameTable(mainTN.getPKTempTable(), mainTN.getPKTable(), routeStr);
                // On PostgreSQL with long keys, each partition table carries a _p suffix and must
                // be renamed along with its parent.
                List<Integer> partitionsWithInPGSeries = getPartitionsWithInPGSeries(XDBManagerUtil.getPkTypeEnum(this.taskEntity.getEntitynumber()), this.configuration.getMainShardingConfig().getOptions().getDataRowsRange());
                for (Integer partition : partitionsWithInPGSeries) {
                    String partitionSuffix = "_p" + partition;
                    String fromTable = mainTN.getPKTempTable() + partitionSuffix;
                    String toTable = mainTN.getPKTable() + partitionSuffix;
                    // Only partitions that exist are renamed, so a route without some partition
                    // tables does not fail.
                    if (DB.exitsTableForManager(archiveRoute, fromTable))
                        ActionUtil.renameTable(fromTable, toTable, routeStr);
                }
                this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_7", "Rename Temporary Table"));
            }
            this.mainProgress.setRenamePkTempTable();
            this.mainProgress.store(true);
        }
        String fastIndex = this.configuration.getFastIndex();
        String strategyParams = this.configuration.getConfigEntity().getStrategyparams();
        // The stored strategy parameters keep their other keys but take the new fast index as
        // indices.
        String shardingParams = rebuildShardingStrategyParameter(strategyParams, fastIndex);
        ShardConfigRepository.get().setConfigParameter(this.configuration.getConfigEntity().getId(), shardingParams);
        this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_8", "Index Data Migration Completed"));
        this.mainProgress.store(true);
        return false;
    }

    // Partition table suffixes exist only for long primary keys on PostgreSQL
    private List<Integer> getPartitionsWithInPGSeries(PkTypeEnum typeEnum, DataRowsRange dataRowsRange) {
        int partitions = dataRowsRange.getPartitions();
        DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
        List<Integer> partTableSuffixList = new ArrayList<>();
        // Any other key type or database, or zero partitions, yields an empty list, so no suffix
        // tables are renamed. For example, 4 partitions on PostgreSQL with long keys give [0, 1,
        // 2, 3].
        if (partitions > 0 && typeEnum == PkTypeEnum.pk_long)
            switch (dbType) {
                case postgresql:
                    for (int i = 0; i < partitions; i++)
                        partTableSuffixList.add(i);
                    break;
                default:
                    break;
            }
        return partTableSuffixList;
    }

    /**
     * Returns true only when the table exists and the query returns at least one row.
     */
    private boolean countPKData(String pkTable, DBRoute route) {
        if (!DB.exitsTable(route, pkTable))
            return false;
        return DB.query(route, "select top 1 fpk from " + pkTable, rs -> {
            if (rs.next())
                return true;
            return false;
        });
    }

    /**
     * Rebuilds the properties text in a fixed key order: range, indices, cust_class, mod, delim,
     * pattern. For example, "range=10\nindices=a\nmod=2\n" with fast index b gives
     * "range=10\nindices=b\nmod=2\n".
     */
    private String rebuildShardingStrategyParameter(String strategyParams, String fastIndex) {
        Properties props = new Properties();
        try {
            props.load(new StringReader(strategyParams));
        } catch (IOException e) {
            throw ExceptionUtil.wrap(e);
        }
        String ret = ((props.getProperty("range") != null) ? ("range=" + props.getProperty("range") + '\n') : "") + "indices=" + fastIndex + '\n';
        String customClass = props.getProperty("cust_class");
        if (customClass != null) {
            // The offset points just past the cust_class value and the character after it. All raw
            // text from there on is appended verbatim, and the bound check avoids substring
            // failing when the value ends the string.
            int i = strategyParams.indexOf(customClass) + customClass.length() + 1;
            ret = ret + "cust_class=" + customClass + '\n' + (i <= strategyParams.length() ? strategyParams.substring(i) : "");
        }
        ret = ret + ((props.getProperty("mod") != null) ? ("mod=" + props.getProperty("mod") + '\n') : "") + ((props.getProperty("delim") != null) ? ("delim=" + props.getProperty("delim") + '\n') : "");
        String pattern = props.getProperty("pattern");
        if (pattern != null) {
            ret = ret + "pattern=" + props.getProperty("pattern") + '\n';
            int i = strategyParams.indexOf(pattern) + pattern.length() + 1;
            // Raw text after the pattern value is appended only when something follows it.
            if (i != strategyParams.length() && strategyParams.length() >= i)
                ret = ret + strategyParams.substring(i);
        }
        return ret;
    }

    /**
     * Resolves a shard table's route from the index route mapping, falling back to the configured
     * default route key when the mapping gives an empty string.
     */
    private String getRouteOfTable(String tableName) {
        String originalName = TableName.of(tableName).getOriginalName();
        MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getMainConfig(originalName);
        String curRoute = mainConfig.getOptions().getIndexRoute().getRoute(tableName);
        return StringUtils.isEmpty(curRoute) ? mainConfig.getOptions().getDbRouteKey() : curRoute;
    }

    /**
     * Counts the rows of each shard table in parallel, creates one moving table per shard and
     * inserts one progress row for it, then stores the summed total and sets the executed flag
     * that doSharding checks on later runs.
     */
    public void initProgressTable() throws ExecutionException, InterruptedException, SQLException {
        AtomicLong totalCount = new AtomicLong(0L);
        ShardingConfig sc = this.configuration.getMainShardingConfig();
        String originalName = TableName.of(sc.getTable()).getOriginalName();
        List<String> shardTables = Arrays.asList(this.tm.getShardingTable(originalName));
        List<Future<CountTableCall>> results = new ArrayList<>(shardTables.size());
        // A table that is not sharded is counted through its prototype table on the task's own
        // route.
        if (shardTables.size() == 0) {
            results.add(calcCountPools.submit(Threads.wrapCallable(new CountShardingTableCall(this.configuration.getRoute(), TableName.of(originalName).getPrototypeTable(), originalName))));
        } else {
            for (String shardTable : shardTables) {
                DBRoute shardTableRoute = DBRoute.of(getRouteOfTable(shardTable));
                results.add(calcCountPools.submit(Threads.wrapCallable(new CountShardingTableCall(shardTableRoute, shardTable, originalName))));
            }
        }
        List<CountTableCall> countTableCalls = new ArrayList<>(results.size());
        // Each get blocks until its count completes, and a failed count surfaces here as an
        // ExecutionException.
        for (Future<CountTableCall> f : results)
            countTableCalls.add(f.get());
        for (CountTableCall tableCall : countTableCalls) {
            String shardTable = tableCall.getShardTable();
            TableName tableName = TableName.of(shardTable);
            long shardingIndex, count = tableCall.getCount();
            totalCount.addAndGet(count);
            // The prototype table takes index -1, the same index doSharding uses to find its
            // moving table during cleanup.
            if (tableName.isPrototypeTable()) {
                shardingIndex = -1L;
            } else {
                shardingIndex = tableName.getShardingIndex();
            }
            String mvTable = tableName.getMovingTable(shardingIndex);
            // An existing moving table means a progress row was already inserted for this shard,
            // so both steps are skipped. Its count is still added to the total above.
            if (this.tm.existTable(mvTable))
                continue;
            this.tm.createMovingTable(mvTable, shardingIndex, ActionUtil.getPkTypeEnum(this.taskEntity.getEntitynumber()));
            // The progress row records both the task's route and the shard table's own route.
            ProgressUtil.insertProgressTable(this.taskEntity, shardTable, shardingIndex, count, this.configuration.getRoute().getRouteKey(), getRouteOfTable(shardTable));
        }
        this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_0", "Start index data migration, first execution..."));
        this.mainProgress.setMovedRecord(0L);
        this.mainProgress.setSourceTableCount(shardTables.size());
        // From this point a rerun takes the resume branch of doSharding instead of counting again.
        this.mainProgress.setCurStepExecuted(true);
        ProgressUtil.storeTotalRecord(this.taskEntity, totalCount.get(), this.mainProgress);
    }
}
