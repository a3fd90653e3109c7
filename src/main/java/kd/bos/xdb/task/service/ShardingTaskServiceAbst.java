/*
 * Forms one node in a chain of sharding task services, each tied to a task node enum. sharding()
 * first reloads the task row and main progress. It runs doSharding only when the stored node
 * equals this service's node, then always passes control to the next service. When doSharding
 * finishes without pausing, a new transaction moves the task to the next node and resets progress.
 * Config and index or archive status, read/write marks and reload notices are then updated
 * according to node and task type. If this is the last node, the task is marked successful
 * instead. Failures, pauses and results are shared between the helpers through the isException,
 * runtimeException and isPaused fields.
 */
package kd.bos.xdb.task.service;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardArchiStatusEnum;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.enums.ShardFastIndexStatusEnum;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardArchiRepository;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardFastIndexConfigRepository;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.service.action.parallel.ShardThreadPool;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.MainProgress;

/**
 * @Description 分库分表任务管理服务
 */
public abstract class ShardingTaskServiceAbst implements IShardingTask {
    /**
     * This static pool is built once, when the class loads, with the configured maximum and
     * minimum thread counts, and every instance shares it.
     */
    protected static final ShardThreadPool calcCountPools = new ShardThreadPool(ShardTaskConfig.getShardWorkMaxThread(), ShardTaskConfig.getShardWorkMinThread());

    /**
     * Captured when the object is created. syncExecute checks for a pause through it, while the
     * other methods call ShardTaskRuntime.get() again.
     */
    protected ShardTaskRuntime shardTaskRuntime = ShardTaskRuntime.get();

    protected ShardTaskEntity taskEntity;
    protected Configuration configuration;
    protected ShardTaskNodeEnum taskNodeEnum;
    /**
     * Holds the message returned for the first recorded failure; handleThreadPoolException wraps
     * it into the thrown exception.
     */
    protected String runtimeException = "";
    /**
     * Latches true on the first failure, so only that failure is recorded and any remaining
     * futures are cancelled.
     */
    protected boolean isException = false;
    /**
     * True when a work unit reports unfinished work or the runtime reports the table as paused;
     * handleTaskPaused reads it.
     */
    protected boolean isPaused = false;

    /**
     * Replaced by every flushTaskEntity call, so any reference kept from before a flush points at
     * stale progress.
     */
    public MainProgress mainProgress;

    /**
     * Null for the last service in the chain; this is what decides between moving to the next node
     * and marking success.
     */
    private ShardingTaskServiceAbst next;

    public ShardingTaskServiceAbst getNext() {
        return next;
    }

    public void setNext(ShardingTaskServiceAbst next) {
        this.next = next;
    }

    public ShardingTaskServiceAbst(ShardTaskEntity taskEntity, Configuration configuration,
                                   ShardTaskNodeEnum taskNodeEnum) {
        this.taskNodeEnum = taskNodeEnum;
        this.taskEntity = taskEntity;
        this.configuration = configuration;
    }

    @Override
    public void sharding() throws Exception {
        XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler sharding,entitynumber:{0}, taskId:{1}, taskNode:{2}", taskEntity.getEntitynumber(), taskEntity.getId(), taskEntity.getTasknode().getKey()));
        // The reload must come first. An earlier service in the chain may have just moved the
        // stored node on, and only the fresh value lets this service's node check pass.
        flushTaskEntity();
        // A mismatch means this node already finished or has not been reached yet; the service
        // does nothing itself but still hands on to the next one.
        if (taskEntity.getTasknode() == taskNodeEnum) {
            XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler doSharding begin,entitynumber:{0}, taskId:{1}, taskNode:{2}", taskEntity.getEntitynumber(), taskEntity.getId(), taskEntity.getTasknode().getKey()));

            try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create();) {
                // 执行任务节点分库分表
                if (!doSharding()) {
                    // A false return from doSharding means all work finished. A true return skips
                    // the node switch, so the stored node stays here and a later run resumes this
                    // node.
                    try {
                        if (getNext() != null) {
                            // The node switch, progress reset and status updates share one new
                            // transaction.
                            try (TXHandle tx = TX.requiresNew("setNextTaskNode")) {
                                ShardTaskRepository.get().setNextTaskNode(taskEntity.getId(), taskEntity.getTasknode(),
                                        getNext().taskNodeEnum);

                                // Clearing the executed flag and setting the index to -1 lets the
                                // next node start its steps and its per-config loops from index 0.
                                mainProgress.setCurStepExecuted(false);
                                mainProgress.setMovingShardingIndex(-1);
                                mainProgress.store(false);
                                // After data moving, a log-replication enable task only clears a
                                // pause, because the next node keeps serving requests. Every other
                                // task type changes config status, lifts the read/write limit,
                                // saves the new mark and asks for a config reload.
                                if (taskEntity.getTasknode() == ShardTaskNodeEnum.DATAMOVE) {
                                    if (taskEntity.getTasktype() == ShardTaskTypeEnum.SHARDENABLE_LOG) {
                                        //下一个节点为增量日志复制，不阻塞请求，状态可以继续往下走
                                        if (ShardTaskRuntime.get().isTaskPaused(configuration.getMainTable())) {
                                            // The status changes from PAUSE to EXECUTING only if
                                            // it is currently PAUSE, and the runtime is told with
                                            // false that the pause limit is over.
                                            ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.EXECUTING);
                                            ShardingManager.get().notifyLimitTaskPaused(false, configuration.getMainTable());
                                        }
                                    } else {
                                        if (taskEntity.getTasktype() == ShardTaskTypeEnum.SHARDENABLE) {
                                            //开启分库分表更新配置状态
                                            ShardConfigRepository.get().setConfigstatus(configuration.getConfigEntity().getId(),
                                                    ShardConfigStatusEnum.ENABLING, ShardConfigStatusEnum.ENABLE);
                                        } else {
                                            //关闭分库分表配置状态
                                            ShardConfigRepository.get().setConfigstatus(configuration.getConfigEntity().getId(),
                                                    ShardConfigStatusEnum.DISANLING, ShardConfigStatusEnum.DISABLE);

                                        }

                                        // The mark returned when the read/write limit is lifted is
                                        // stored on the config, under ENABLE or DISABLE depending
                                        // on the task type.
                                        String rwMark = ShardingManager.get().notifyLimitTableRW(configuration.getRootDT().getAlias(), true, "datamove");
                                        // 更新分库分表配置读写标记
                                        if (taskEntity.getTasktype() == ShardTaskTypeEnum.SHARDENABLE) {
                                            ShardConfigRepository.get().setConfigRWmark(configuration.getConfigEntity().getId(), rwMark, ShardConfigStatusEnum.ENABLE);
                                        } else {
                                            ShardConfigRepository.get().setConfigRWmark(configuration.getConfigEntity().getId(), rwMark, ShardConfigStatusEnum.DISABLE);
                                        }

                                        ShardingManager.get().notifyReloadShardingConfig(taskEntity.getEntitynumber());
                                    }
                                } else if (taskEntity.getTasknode() == ShardTaskNodeEnum.INDEXMOVE) {
                                    //分库分表索引任务
                                    if (taskEntity.getTasktype() == ShardTaskTypeEnum.MOVEINDEX) {
                                        //状态更新为正在设置索引
                                        ShardFastIndexConfigRepository.get().setFastIndexConfigStatus(configuration.getShardFastIndexConfigEntity().getId(),
                                                ShardFastIndexStatusEnum.ENABLING,
                                                ShardFastIndexStatusEnum.CONFIGURABLE);
                                    }
                                    // This runs for every task type at this node, but only
                                    // MOVEINDEX first moves the fast-index config from ENABLING to
                                    // CONFIGURABLE. The mark is then written to both the
                                    // borrowed-table config and the fast-index config.
                                    String rwMark = ShardingManager.get().notifyLimitTableRW(configuration.getRootDT().getAlias(), true, "indexmove");

                                    //更新借表配置的读写标记
                                    ShardConfigRepository.get().setConfigRWmark(configuration.getShardFastIndexConfigEntity().getConfigId(), rwMark, ShardConfigStatusEnum.MOVEINDEX);
                                    //更新借表配置的状态从迁移索引->启用
                                    ShardConfigRepository.get().setConfigstatus(configuration.getShardFastIndexConfigEntity().getConfigId(), ShardConfigStatusEnum.MOVEINDEX, ShardConfigStatusEnum.ENABLE);
                                    //更新索引配置读写标记
                                    ShardFastIndexConfigRepository.get().setFastIndexConfigRWMark(configuration.getShardFastIndexConfigEntity().getId(), rwMark, ShardFastIndexStatusEnum.CONFIGURABLE);

                                    ShardingManager.get().notifyReloadShardingConfig(taskEntity.getEntitynumber());
                                } else if (taskEntity.getTasknode() == ShardTaskNodeEnum.CROSSMOVE) {
                                    // Archiving and unarchiving both end with the config at ENABLE
                                    // and the archive record moved from ENABLING to CONFIGURABLE;
                                    // only the config's starting state differs.
                                    if (taskEntity.getTasktype() == ShardTaskTypeEnum.SHARDARCHIVE) {
                                        ShardConfigRepository.get().setConfigstatus(configuration.getArchiEntity().getConfigId(),
                                                ShardConfigStatusEnum.ARCHIVEMOVE,
                                                ShardConfigStatusEnum.ENABLE);
                                    } else {
                                        ShardConfigRepository.get().setConfigstatus(configuration.getArchiEntity().getConfigId(),
                                                ShardConfigStatusEnum.UNARCHIVEMOVE,
                                                ShardConfigStatusEnum.ENABLE);
                                    }
                                    ShardArchiRepository.get().setShardArchiStatus(configuration.getArchiEntity().getId(),
                                            ShardArchiStatusEnum.ENABLING,
                                            ShardArchiStatusEnum.CONFIGURABLE);

                                    String rwMark = ShardingManager.get().notifyLimitTableRW(configuration.getRootDT().getAlias(), true, "crossmove");

                                    ShardConfigRepository.get().setConfigRWmark(configuration.getArchiEntity().getConfigId(), rwMark, ShardConfigStatusEnum.ENABLE);
                                    // Only the archiving task stores the mark on the archive
                                    // record; unarchiving stores it on the config alone.
                                    if (taskEntity.getTasktype() == ShardTaskTypeEnum.SHARDARCHIVE)
                                        ShardArchiRepository.get().setShardArchiRWMark(configuration.getArchiEntity().getId(), rwMark, ShardArchiStatusEnum.CONFIGURABLE);


                                    ShardingManager.get().notifyReloadShardingConfig(taskEntity.getEntitynumber());
                                } else if (taskEntity.getTasknode() == ShardTaskNodeEnum.INCRMOVE) {
                                    //增量日志记录->增量日志记录完成
                                    ShardConfigRepository.get().setConfigstatus(configuration.getConfigEntity().getId(), ShardConfigStatusEnum.ENABLING_LOG,
                                            ShardConfigStatusEnum.ENABLE_LOG);

                                    // The incremental node finishes log recording: the config
                                    // moves from ENABLING_LOG to ENABLE_LOG, and the mark is saved
                                    // under ENABLE_LOG.
                                    String rwMark = ShardingManager.get().notifyLimitTableRW(configuration.getRootDT().getAlias(), true, "logstatusenable");

                                    // 更新分库分表配置读写标记
                                    ShardConfigRepository.get().setConfigRWmark(configuration.getConfigEntity().getId(), rwMark, ShardConfigStatusEnum.ENABLE_LOG);

                                    ShardingManager.get().notifyReloadShardingConfig(taskEntity.getEntitynumber());
                                } else if (taskEntity.getTasknode() == ShardTaskNodeEnum.FINALMOVE) {
                                    //增量日志记录完成->下一步分库分表状态
                                    ShardConfigRepository.get().setConfigstatus(configuration.getConfigEntity().getId(), ShardConfigStatusEnum.ENABLE_LOG,
                                            ShardConfigStatusEnum.ENABLE);
                                    // No read/write limit is lifted here; only the status moves
                                    // from ENABLE_LOG to ENABLE, followed by a reload notice.
                                    ShardingManager.get().notifyReloadShardingConfig(taskEntity.getEntitynumber());
                                }
                            }
                        } else {
                            // Without a next service this node is the last, so finishing it
                            // completes the whole task.
                            ShardTaskRepository.get().updateSuccess(taskEntity.getId());
                        }

                        // The completion log is published in both cases, tagged with the node that
                        // just finished and the progress type.
                        ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(),
                                taskEntity.getTasknode() + BosRes.get("bos-xdb-manager", "ShardActionClusterTbLock_0", "Task Node Execution Completed"),
                                mainProgress.getProgressType());
                    } catch (Throwable e) {
                        // A failure during this transition is reported against the next node when
                        // one exists, because that node would have been the one to run next.
                        ShardingTaskServiceHelper.catchThrowable(e, getNext() != null ? getNext().taskNodeEnum : taskNodeEnum, taskEntity);
                    }
                }
            }
            XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler doSharding end,entitynumber:{0}, taskId:{1}, taskNode:{2}", taskEntity.getEntitynumber(), taskEntity.getId(), taskEntity.getTasknode().getKey()));
        }

        // The recursion goes on even after a pause or a skipped node. The next service reloads the
        // task, and because the node was not moved on, its node check fails and it does nothing.
        if (getNext() != null)
            getNext().sharding();
    }

    /**
     * For the cluster-lock node, a progress sign that is not blank means an earlier run exists, so
     * the run round is raised and stored. The progress type is set after that, on every call.
     */
    public void flushTaskEntity() {
        taskEntity = ShardTaskRepository.get().loadTask(taskEntity.getId());
        // 加载主进度
        mainProgress = MainProgress.of(taskEntity.getId(), taskEntity.getEntitynumber(), taskEntity.getProgresssign());

        if (taskNodeEnum == ShardTaskNodeEnum.CLUSTERTBLOCK && taskEntity.getProgresssign() != null && taskEntity.getProgresssign().trim().length() > 0) {
            mainProgress.incRunRound();
            mainProgress.store(false);
        }
        mainProgress.setProgressType(getProgressType());
    }

    /**
     * 执行任务逻辑
     *
     * @return 是否已暂停 true: 当前线程有未完成任务，并且暂停执行,
     */
    public abstract boolean doSharding() throws Exception;

    /**
     * Joins the task type and task node with "#". It tags progress records, logs and failure
     * reports, so two services on the same node and type share a tag.
     */
    protected String getProgressType() {
        return taskEntity.getTasktype() + "#" + taskEntity.getTasknode();
    }

    /**
     * Only the first throwable is handled. Later ones are dropped, so runtimeException keeps the
     * first cause's message.
     */
    public void handleTaskInterruptedThrowable(Throwable e, String tag) {
        if (!isException) {
            runtimeException = ShardingTaskServiceHelper.catchTaskInterruptedThrowable(e, tag, taskEntity,
                    configuration.getMainTable(), getProgressType());
            isException = true;
        }
    }

    /**
     * Does nothing when no failure was recorded. Otherwise it shuts the pool down, checks every
     * 200 ms until all threads end, and then throws.
     */
    public void handleThreadPoolException(ShardThreadPool threadPool) throws InterruptedException {
        if (isException) {
            threadPool.shutdown();
            while (!threadPool.isTerminated()) {
                Thread.sleep(200);
            }
            throw ExceptionUtil.wrap(runtimeException);
        }
    }

    /**
     * After each finished unit the SQL being run is cleared and progress is saved, so a restart
     * does not show stale SQL. An empty list leaves isPaused unchanged.
     */
    public void syncExecute(List<ShardProgressEntity> shardProgressEntities, WorkType workType) throws Exception {
        for (ShardProgressEntity progressEntity : shardProgressEntities) {
            if (shardTaskRuntime.isTaskPaused(configuration.getMainTable())) {
                this.isPaused = true;
                break;
            }
            this.isPaused = ShardingTaskServiceHelper.assembleMoveWork(workType, progressEntity, taskEntity, mainProgress, configuration).doWork();
            if (this.isPaused) {
                break;
            }
            mainProgress.setExecSql(null);
            mainProgress.store(false);
        }
    }

    /**
     * Throws with the given message when even one progress row of the task is still unclosed.
     */
    public void checkTaskClosed(String message) {
        long unclosed = ShardProgressRepository.get().countProgressUnclosed(taskEntity.getId());
        if (unclosed > 0)
            throw new RuntimeException(message);
    }

    /**
     * Returns true only when the task is paused and progress rows are still open; then the task is
     * suspended and a log is published. A pause with no open rows, or a runtime pause without the
     * flag, returns the status from PAUSE to EXECUTING, lifts the pause limit and returns false.
     */
    public boolean handleTaskPaused(String tag, String logMessage) {
        if (this.isPaused) {
            long unclosed = ShardProgressRepository.get().countProgressUnclosed(taskEntity.getId());
            if (unclosed != 0) {
                ShardTaskRepository.get().setTaskSuspended(taskEntity.getId());
                XDBManagerUtil.logInfo(MessageFormat.format("ArchiveTaskHandler " + tag + " doSharding paused,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
                ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(),
                        logMessage, getProgressType());
                return true;
            } else {
                ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.EXECUTING);
                ShardingManager.get().notifyLimitTaskPaused(false, configuration.getMainTable());
            }
        } else if (ShardTaskRuntime.get().isTaskPaused(configuration.getMainTable())) {
            ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.EXECUTING);
            ShardingManager.get().notifyLimitTaskPaused(false, configuration.getMainTable());
        }
        return false;
    }

    public void setPaused(boolean paused) {
        isPaused = paused;
    }

    /**
     * Returns the main table's moving tables ordered by the number after "$m".
     */
    public String[] getMovingTable() throws SQLException {
        String[] movingTables = XDBConfig.getTableManager().getMovingTable(configuration.getMainTable());
        return getSortTables(movingTables, "$m");
    }

    /**
     * The marker's position is found once, in the first name, and reused for every name, so all
     * names need the same prefix length and a numeric suffix. Otherwise parseLong throws. The sort
     * is numeric: T$M10 and T$M2 give 2 and 10, so the result is T$M2 then T$M10. If two names
     * share an index, the map keeps the later one, and it fills both sorted slots.
     */
    private String[] getSortTables(String[] sortTables, String split) {
        split = split.toUpperCase();
        if (sortTables.length > 1) {
            Map<Long, String> map = new HashMap<>(sortTables.length);
            String[] sortedMovingtables = new String[sortTables.length];
            long[] indexes = new long[sortTables.length];
            int lastIndexOfMV = sortTables[0].toUpperCase().lastIndexOf(split);
            for (int i = 0; i < sortTables.length; ++i) {
                String mi = sortTables[i];
                long index = Long.parseLong(mi.substring(lastIndexOfMV + split.length()));
                indexes[i] = index;
                map.put(index, mi);
            }
            Arrays.sort(indexes);
            for (int i = 0; i < indexes.length; ++i) {
                sortedMovingtables[i] = map.get(indexes[i]);
            }
            return sortedMovingtables;
        } else {
            return sortTables;
        }
    }
}
