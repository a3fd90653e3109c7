/*
 * Runs one shard task for an entity. It loads the entity's sharding configs and resolves its DB
 * route, then masks version increments on each sharded table. It then links a chain of
 * ShardingTaskServiceAbst steps chosen by task type and starts it through the lock step; for every
 * handled type the chain ends with the unlock step. Failures inside the chain mark the task, its
 * split tasks and its progress as failed, while failures around it are only logged and published.
 * Nested finally blocks then unmask and bump table versions, end the config action, reload the
 * entity's sharding config and hand the task back to the dispatcher.
 */
package kd.bos.xdb.task;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.db.sharding.configchanged.DBShardingConfigNotifier;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.repository.ShardSplitTaskRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.service.ShardTaskService;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.tablerw.DBAnyRWContext;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.tableversion.TableVersionUpdator;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.service.Consistency.LogEnableStatusService;
import kd.bos.xdb.task.service.Consistency.ShardingChangeTbLock;
import kd.bos.xdb.task.service.Consistency.ShardingChangeTbUnlock;
import kd.bos.xdb.task.service.ShardingTaskServiceAbst;
import kd.bos.xdb.task.service.analysis.ShardingAnalysisService;
import kd.bos.xdb.task.service.archivemove.ShardingArchiveMoveSrvice;
import kd.bos.xdb.task.service.disablemove.ShardingDisableService;
import kd.bos.xdb.task.service.disablemove.ShardingDisableServiceAdaptive;
import kd.bos.xdb.task.service.enablemove.ShardingDataMoveService;
import kd.bos.xdb.task.service.incranalysis.FinalAnalyService;
import kd.bos.xdb.task.service.incranalysis.IncrAnalysisService;
import kd.bos.xdb.task.service.incrmove.FinalMoveService;
import kd.bos.xdb.task.service.incrmove.IncrMoveService;
import kd.bos.xdb.task.service.indexmove.ShardingIndexMoveService;

/**
 * Holds one task and the context needed to run it once through start().
 */
public class TaskContainer {

    /**
     * Receives the task back through onHandOver when start() finishes, whatever the outcome.
     */
    private final ShardTaskService dispatcher;
    private final ShardTaskEntity taskEntity;
    /**
     * Only passed back to the dispatcher at handover; it is not used to lock anything here.
     */
    private final DLock lock;
    /**
     * Supplies the account id for error messages and is passed back at handover.
     */
    private final RequestContext rc;

    public TaskContainer(ShardTaskService dispatcher, ShardTaskEntity taskEntity, DLock lock, RequestContext rc) {
        this.dispatcher = dispatcher;
        this.taskEntity = taskEntity;
        this.lock = lock;
        this.rc = rc;
    }

    /**
     * The nested try/finally blocks fix the cleanup order: table versions are unmasked and bumped
     * first, then endConfig runs and the config reload fires, and handover runs last.
     */
    public void start() {
        XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler TaskContainer begin,entitynumber:{0}, taskId:{1}", this.taskEntity.getEntitynumber(), this.taskEntity.getId()));
        // Clears cached entity types before innerGetDataEntityType below looks up the entity's
        // type.
        ORM.clearEntityTypeCache();
        DBShardingRuntime dbShardingRuntime = DBShardingRuntime.get();

        try (XDBExternal xdbe = XDBExternal.notSupportedAlways("xdb.ShardTaskMovingHandler")) {

            // The read/write context and executor cache apply to this thread and stay open for the
            // whole chain, closing when this try exits.
            try (DBAnyRWContext ctx = dbShardingRuntime.setupThreadDBAnyRWContext();
                 Cache cc = CacheContext.get().createExecutorCache()) {
                XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler TaskContainer setupThreadDBAnyRWContext,entitynumber:{0}, taskId:{1}", this.taskEntity.getEntitynumber(), this.taskEntity.getId()));
                String entitynumber = this.taskEntity.getEntitynumber();
                // Each ShardingConfig names one table; that list drives both the mask loop and the
                // unmask loop in the finally. If config loading throws here, the outer catch at
                // the end only logs the error, and handover still runs.
                ShardConfigEntity configEntity = ShardConfigRepository.get().loadConfig(entitynumber);
                List<ShardingConfig> shardingConfigs = configEntity.toShardingConfigs();

                IDataEntityType rootDT = ORMConfiguration.innerGetDataEntityType(entitynumber, null);
                // All table-manager work in the lambda below runs against the route of the
                // entity's root type.
                DBRoute route = DBRoute.of(rootDT.getDBRouteKey());

                // Paired with endConfig in the finally below, which runs even if the lambda
                // throws.
                ActionUtil.startConfig();
                try {
                    // The lambda returns null because only its side effects matter; any exception
                    // thrown before its inner try, or from its finally loop, reaches the catch
                    // after it.
                    DB.__setupExtContextForUsingXdbTableManager(route, false, () -> {

                        DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
                        // On PostgreSQL, a value of 0 turns off the idle-in-transaction timeout
                        // for the session, so the server does not end a long step that leaves a
                        // transaction idle.
                        if (dbType == DBType.postgresql) {
                            try (XDBManageContext xm = XDB.get().withManageContext()) {
                                XDB.get().execute(ActionUtil.wrapSQL("set idle_in_transaction_session_timeout to 0", true, true));
                            }
                        }

                        XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler TaskContainer UsingXdbTableManager,entitynumber:{0}, taskId:{1}", this.taskEntity.getEntitynumber(), this.taskEntity.getId()));

                        TableManager tm = XDBConfig.getTableManager();
                        TableVersionUpdator tableVersionUpdator = tm.getTableVersionUpdator();
                        try {
                            try (TXHandle h = TX.notSupported()) {
                                XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler TaskContainer tableVersionUpdator.maskIncVersion,entitynumber:{0}, taskId:{1}", this.taskEntity.getEntitynumber(), this.taskEntity.getId()));
                                // Masks version increments and clears the cached metadata of each
                                // sharded table. The finally below unmasks each table and calls
                                // incVersion once for it, whether the chain succeeded or failed.
                                for (ShardingConfig sc : shardingConfigs) {
                                    tableVersionUpdator.maskIncVersion(sc.getTable());
                                    tm.clearCahce(sc.getTable());
                                }

                                // One Configuration built from the task entity is shared by every
                                // step in the chain.
                                Configuration configuration = new Configuration(this.taskEntity);
                                ShardTaskTypeEnum taskTypeEnum = this.taskEntity.getTasktype();

                                ShardingTaskServiceAbst tableLock = new ShardingChangeTbLock(this.taskEntity, configuration);
                                ShardingTaskServiceAbst tableUnlock = new ShardingChangeTbUnlock(this.taskEntity, configuration);

                                XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler TaskContainer doSharding begin,entitynumber:{0}, taskId:{1}", this.taskEntity.getEntitynumber(), this.taskEntity.getId()));
                                // Resets the interrupted flag for the main table on the current
                                // node to false before any step runs.
                                ShardTaskRuntime.get().setTaskInterruptedCurrentNode(false, configuration.getMainTable());
                                /*根据任务类型选择不同的处理流程*/
                                if (ShardTaskTypeEnum.SHARDENABLE == taskTypeEnum) {
                                    ShardingTaskServiceAbst enableAnalysis = new ShardingAnalysisService(this.taskEntity, configuration);
                                    ShardingTaskServiceAbst enableDataMove = new ShardingDataMoveService(this.taskEntity, configuration);
                                    tableLock.setNext(enableAnalysis);
                                    enableAnalysis.setNext(enableDataMove);
                                    enableDataMove.setNext(tableUnlock);
                                } else if (ShardTaskTypeEnum.SHARDDISABLE == taskTypeEnum) {
                                    MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getConfigByEntity(this.taskEntity.getEntitynumber());
                                    Set<String> archiveRoutes = mainConfig.getOptions().getIndexRoute().getAllArchiveRoutes();
                                    // The plain ShardingDisableService is chosen only when there
                                    // are no archive routes and the old method is forced. For
                                    // example, with an empty route set and force true it is
                                    // chosen; with any archive route the adaptive service is used
                                    // even when forced.
                                    boolean oldMethodForce = ShardTaskConfig.isShardDisableOldMethodForce();

                                    ShardingTaskServiceAbst disableDataMove = new ShardingDisableServiceAdaptive(this.taskEntity, configuration);
                                    if (archiveRoutes.isEmpty() && oldMethodForce) {
                                        disableDataMove = new ShardingDisableService(this.taskEntity, configuration);
                                    }
                                    tableLock.setNext(disableDataMove);
                                    disableDataMove.setNext(tableUnlock);
                                } else if (ShardTaskTypeEnum.MOVEINDEX == taskTypeEnum) {
                                    ShardingTaskServiceAbst indexMove = new ShardingIndexMoveService(this.taskEntity, configuration);
                                    tableLock.setNext(indexMove);
                                    indexMove.setNext(tableUnlock);
                                } else if (ShardTaskTypeEnum.SHARDARCHIVE == taskTypeEnum
                                        || ShardTaskTypeEnum.SHARDUNARCHIVE == taskTypeEnum) {
                                    ShardingTaskServiceAbst archiveMove = new ShardingArchiveMoveSrvice(this.taskEntity, configuration);
                                    tableLock.setNext(archiveMove);
                                    archiveMove.setNext(tableUnlock);
                                } else if (ShardTaskTypeEnum.SHARDENABLE_LOG == taskTypeEnum) {
                                    ShardingTaskServiceAbst enableAnalysis = new ShardingAnalysisService(this.taskEntity, configuration);
                                    ShardingTaskServiceAbst logDataMove = new ShardingDataMoveService(this.taskEntity, configuration);
                                    ShardingTaskServiceAbst logIncrAnalysis = new IncrAnalysisService(this.taskEntity, configuration);
                                    ShardingTaskServiceAbst logIncrDataMove = new IncrMoveService(this.taskEntity, configuration);
                                    ShardingTaskServiceAbst logStatusEnable = new LogEnableStatusService(this.taskEntity, configuration);
                                    ShardingTaskServiceAbst logFinalScan = new FinalAnalyService(this.taskEntity, configuration);
                                    ShardingTaskServiceAbst logFinalMove = new FinalMoveService(this.taskEntity, configuration);
                                    tableLock.setNext(enableAnalysis);
                                    enableAnalysis.setNext(logDataMove);
                                    logDataMove.setNext(logIncrAnalysis);
                                    logIncrAnalysis.setNext(logIncrDataMove);
                                    logIncrDataMove.setNext(logStatusEnable);
                                    logStatusEnable.setNext(logFinalScan);
                                    logFinalScan.setNext(logFinalMove);
                                    logFinalMove.setNext(tableUnlock);
                                }
                                // The lock step is the only entry point and reaches the later
                                // steps through the setNext links. For a task type not matched
                                // above, nothing is linked after it.
                                tableLock.sharding();
                                XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler TaskContainer doSharding end,entitynumber:{0}, taskId:{1}", this.taskEntity.getEntitynumber(), this.taskEntity.getId()));
                            }
                        } catch (Throwable th) {
                            StringWriter sw = new StringWriter();
                            th.printStackTrace(new PrintWriter(sw));
                            // The message carries the task id, the accountId#entitynumber pair and
                            // the full stack trace.
                            String error = MessageFormat.format("ShardTaskMovingHandler TaskContainer handler error, taskId:{0}, entitynumber:{1}, errorinfo:{2}", this.taskEntity.getId(), this.rc.getAccountId() + "#" + this.taskEntity.getEntitynumber(), sw.toString());
                            XDBManagerUtil.logError(error, th);
                            // Reloads the task so the current status is passed as the expected
                            // one: UNEXECUTED and PAUSE each move to FAILED from themselves, and
                            // any other status is treated as EXECUTING.
                            ShardTaskEntity curTaskEntity = ShardTaskRepository.get().loadTask(this.taskEntity.getId());
                            if (ShardTaskStatusEnum.UNEXECUTED == curTaskEntity.getTaskstatus()) {
                                ShardTaskRepository.get().setNextTaskstatus(this.taskEntity.getId(), ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.FAILED);
                            } else if (ShardTaskStatusEnum.PAUSE == curTaskEntity.getTaskstatus()) {
                                ShardTaskRepository.get().setNextTaskstatus(this.taskEntity.getId(), ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.FAILED);
                            } else {
                                ShardTaskRepository.get().setNextTaskstatus(this.taskEntity.getId(), ShardTaskStatusEnum.EXECUTING, ShardTaskStatusEnum.FAILED);
                            }
                            // The task's split tasks and progress records are also marked failed,
                            // and the error is published as an operation log tagged MOVINGHANDLER.
                            ShardSplitTaskRepository.get().setSplitTaskFailedByTaskId(this.taskEntity.getId());
                            ShardProgressRepository.get().setProgressFailedByTaskId(this.taskEntity.getId());
                            ShardLogPublish.get().publishOperationLog(this.taskEntity.getId(), entitynumber, error, "MOVINGHANDLER");
                        } finally {

                            // Runs even when the chain or the mask loop threw, so masks are lifted
                            // on every table in the config list; an exception here escapes to the
                            // catch below.
                            for (ShardingConfig sc : shardingConfigs) {
                                tableVersionUpdator.unmaskIncVersion(sc.getTable());
                                tableVersionUpdator.incVersion(sc.getTable());
                            }
                            XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler TaskContainer tableVersionUpdator.unmaskIncVersion,entitynumber:{0}, taskId:{1}", this.taskEntity.getEntitynumber(), this.taskEntity.getId()));
                        }
                        return null;
                    });
                } catch (Throwable e) {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String error = MessageFormat.format("ShardTaskMovingHandler TaskContainer UsingXdbTableManager error, taskId:{0}, entitynumber:{1}, errorinfo:{2}", this.taskEntity.getId(), this.rc.getAccountId() + "#" + this.taskEntity.getEntitynumber(), sw.toString());
                    XDBManagerUtil.logError(error, e);

                    ShardLogPublish.get().publishOperationLog(this.taskEntity.getId(), this.taskEntity.getEntitynumber(), error, "MOVINGHANDLER");
                } finally {
                    // Runs whether or not the chain failed, so the config action is always ended
                    // and a reload of this entity's sharding config is always requested.
                    ActionUtil.endConfig();
                    DBShardingConfigNotifier.fireReloadShardingConfig(entitynumber);
                    XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler TaskContainer fireReloadShardingConfig,entitynumber:{0}, taskId:{1}", this.taskEntity.getEntitynumber(), this.taskEntity.getId()));
                }

            }
        } catch (Throwable th1) {
            StringWriter sw = new StringWriter();
            th1.printStackTrace(new PrintWriter(sw));
            String error = MessageFormat.format("ShardTaskMovingHandler TaskContainer setupThreadDBAnyRWContext error, taskId:{0}, entitynumber:{1}, errorinfo:{2}", this.taskEntity.getId(), this.rc.getAccountId() + "#" + this.taskEntity.getEntitynumber(), sw.toString());
            XDBManagerUtil.logError(error, th1);

            ShardLogPublish.get().publishOperationLog(this.taskEntity.getId(), this.taskEntity.getEntitynumber(), error, "MOVINGHANDLER");
        } finally {
            // Hands the task, lock and request context back to the dispatcher exactly once per
            // start() call, with true as the last argument, no matter which stage failed.
            this.dispatcher.onHandOver(taskEntity, lock, rc, true);
            XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler TaskContainer onHandOver,entitynumber:{0}, taskId:{1}", this.taskEntity.getEntitynumber(), this.taskEntity.getId()));
        }
        // Reached only if the handover in the finally above does not throw.
        XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler TaskContainer end,entitynumber:{0}, taskId:{1}", this.taskEntity.getEntitynumber(), this.taskEntity.getId()));
    }
}
