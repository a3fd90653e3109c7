/*
 * Performs the slice analysis step of a sharding task, then runs one SplitMoveWork per slice on a
 * thread pool. When the main table is non-empty and the step has not run yet, slices are built in
 * one of two ways. For ID-sequence long keys it creates one slice per calendar day between the min
 * and max key, stores them, and queues them. Otherwise it starts an AnalysisReaderRunner thread
 * that fills the queue and reports through a shared Communication. The main loop polls the queue
 * until that Communication finishes, submits work, and then reruns any slices still unexecuted. It
 * then checks every future and ends with a pause or unclosed-slice check.
 */
package kd.bos.xdb.task.service.analysis;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.id.ID;
import kd.bos.id.IDRange;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardSplitTaskEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardSplitTaskRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.service.action.parallel.ShardThreadPool;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.service.ShardingTaskServiceAbst;
import kd.bos.xdb.task.service.ShardingTaskServiceHelper;
import kd.bos.xdb.task.service.WorkType;
import kd.bos.xdb.task.service.analysis.entity.SplitInfo;
import kd.bos.xdb.task.service.analysis.work.SplitMoveWorkRunner;
import kd.bos.xdb.taskgroup.communication.Communication;
import kd.bos.xdb.taskgroup.enums.State;
import kd.bos.xdb.taskgroup.runner.AnalysisReaderRunner;
import kd.bos.xdb.util.DateUtil;
import kd.bos.xdb.util.Threads;

public final class ShardingAnalysisService extends ShardingTaskServiceAbst {

    /* @Param taskEntity:
    * @Param configuration:
    * @Description: 切片分析服务，切片任务通过 splitTaskQueue 传递
    */
    public ShardingAnalysisService(ShardTaskEntity taskEntity, Configuration configuration) {
            super(taskEntity, configuration, ShardTaskNodeEnum.SLICEANALYSIS);
    }

    /**
     * Holds slices waiting to be submitted. It is filled here or by AnalysisReaderRunner through
     * getSplitTaskQueue and drained by the polling loop. offer drops an entry once all 10000 slots
     * are taken.
     */
    private ArrayBlockingQueue<ShardSplitTaskEntity> splitTaskQueue = new ArrayBlockingQueue<>(10000);

    public ArrayBlockingQueue<ShardSplitTaskEntity> getSplitTaskQueue() {
        return splitTaskQueue;
    }

    public boolean doSharding() throws Exception {
        // 1. check config
        AbstractShardingStrategy mainShardingStrategy = (AbstractShardingStrategy)configuration.getMainShardingConfig().getShardingStrategy();
        mainShardingStrategy.ensureTableInited();
        // 写切片拆分任务(切换了之后需要重新构建切片数据)
        String pkField = configuration.getRootDT().getPrimaryKey().getAlias().toLowerCase();
        PkTypeEnum pkTypeEnum = XDBManagerUtil.getPkTypeEnum(configuration.getEntitynumber());
        // A null minimum means the main table has no rows, which leads straight to SUCCEEDED with
        // no slices.
        Object minPk = getMinPk(configuration.getRoute(), configuration.getMainTable(), pkField);

        Communication analysisCommunication = new Communication();
        // 主进度是否执行；主线程控制 mainProgress状态
        if(!mainProgress.isCurStepExecuted()){
            if(minPk != null){
                // 判断，pk值如果是idsequence，其实就是个时间戳，我们可以按照时间来均分
                if(mainShardingStrategy.isIDSequence() && pkTypeEnum == PkTypeEnum.pk_long){
                    // 基于当前ID创建湖区时间，和当前ID结束时间，然后周对应天数
                    Object maxPk = getMaxPk(configuration.getRoute(), configuration.getMainTable(), pkField);
                    Date minDate = ID.getCreateTime((long) minPk);
                    Date maxDate = ID.getCreateTime((long) maxPk);
                    // 计算中间相隔天数，+1为当天
                    long dValue = (maxDate.getTime() - minDate.getTime()) / 1000 / 60 /60 /24 + 1L;
                    // 基于此时间，逐条生成切片分片任务，分配到切片日；index为了方便排序
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(minDate);
                    // nextCalendar 记录下一个日期
                    Calendar nextCalendar = Calendar.getInstance();
                    nextCalendar.setTime(minDate); nextCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    SimpleDateFormat sdf = DateUtil.getDateFormat("yyyyMMdd");
                    String maxDay = sdf.format(maxDate);
                    List<SplitInfo> splitList = new ArrayList<>(10000);
                    for(int i =0; i <= dValue; i ++){
                        String day = sdf.format(calendar.getTime());
                        // Days are compared as yyyyMMdd integers. Once the current day passes
                        // maxDay, continue skips without advancing the calendar, so every later
                        // iteration is skipped too.
                        int dayInt = Integer.parseInt(maxDay) - Integer.parseInt(day);
                        // 比最后一天还大的就不生成
                        if(dayInt < 0){continue;}
                        Date curDate = calendar.getTime(); IDRange idRange = ID.getIDRangeOfDay(curDate); calendar.add(Calendar.DAY_OF_MONTH, 1);
                        // 基于nextCalendar构造一个idRange；并往后推一天
                        Date nextDate = nextCalendar.getTime(); IDRange nextIdRange = ID.getIDRangeOfDay(nextDate); nextCalendar.add(Calendar.DAY_OF_MONTH, 1);
                        // 构造完SplitInfo信息，就可以开始往库中写了
                        SplitInfo splitInfo = new SplitInfo();
                        splitList.add(splitInfo);
                        // The head is the first ID of the current day and the tail is the first ID
                        // of the next day, so consecutive slices share a boundary value and
                        // together cover the whole range.
                        splitInfo.setRemark(day); splitInfo.setHeadPk(idRange.getMinId());  splitInfo.setTailPk(nextIdRange.getMinId());
                        // num is 1-based and follows day order, so it can be used for sorting.
                        splitInfo.setTotalCount(0L); splitInfo.setNum(i + 1);
                    }
                    // 写sql
                    ShardSplitTaskRepository.get().deleteSplitTask(taskEntity.getId());
                    ShardSplitTaskRepository.get().insertSplitTask(taskEntity.getId(), taskEntity.getEntitynumber(), splitList);
                    // The step is stored as executed before the work starts, so a restart skips
                    // rebuilding the slices.
                    mainProgress.setCurStepExecuted(true);
                    mainProgress.setSourceTableCount(configuration.getShardingConfigs().size());
                    mainProgress.store(false);

                    List<ShardSplitTaskEntity> splitTaskEntities = ShardSplitTaskRepository.get().loadUnexecutedSplitTaskList(taskEntity.getId());
                    // Only slices the repository reports as unexecuted are queued.
                    splitTaskEntities.forEach(splitTaskQueue::offer);
                    // 通知执行分片任务
                    analysisCommunication.setState(State.SUCCEEDED);
                }else{
                    // 可能是maID类型，非时间类型，此时可以创建一个线程读取
                    AnalysisReaderRunner analysisReaderRunner = new AnalysisReaderRunner(this, taskEntity, configuration, minPk, mainProgress);
                    analysisReaderRunner.setRunnerCommunication(analysisCommunication);
                    analysisReaderRunner.setTaskId(taskEntity.getId());
                    Thread analysisThreadReader = new Thread(Threads.wrapRunnable(analysisReaderRunner), "XDB-AnalysisReaderRunner-" + taskEntity.getEntitynumber());
                    // The reader thread is checked once, right after start. If it already died
                    // without finishing the Communication, or the Communication already reports
                    // FAILED, the state is forced to FAILED with a timestamp so the loop below
                    // stops.
                    analysisThreadReader.start();
                    // 异常状态需要返回
                    if((!analysisThreadReader.isAlive() && !analysisCommunication.isFinished()) || analysisCommunication.getState() == State.FAILED){
                        analysisCommunication.setState(State.FAILED);
                        analysisCommunication.setTimestamp(System.currentTimeMillis());
                    }
                }
            }else{
                // 无需要分析数据
                analysisCommunication.setState(State.SUCCEEDED);
            }
        }else{
            // 已经执行过了，我们可以进行下一步
            analysisCommunication.setState(State.SUCCEEDED);
        }

        // 核对完之后，开启多个线程进行 work工作；每日从队列中获取本日期数据；可池化
        // try-with-resources closes the pool on every exit path, including exceptions.
        try(ShardThreadPool threadPool = new ShardThreadPool(ShardTaskConfig.getShardWorkMaxThread(), ShardTaskConfig.getShardWorkMinThread())) {
            threadPool.setTable(taskEntity.getEntitynumber());
            threadPool.setName("XDB-AnalysisParallelThread-");
            threadPool.start();
            List<Future<Boolean>> futureList = new ArrayList<>(10000);
            // Polls every 2 seconds and submits at most one slice per pass, until the analysis
            // Communication is finished.
            while (!analysisCommunication.isFinished()){
                // 需要先获取一个切片信息，我们可以开启多个线程进行切片处理，太大的线程也不好处理
                // start 过程中，一直循环查询，如果到了，就可以执行；
                // 如果有需要执行的
                ShardSplitTaskEntity splitEntity = getSplitTaskQueue().poll();
                if(splitEntity != null){
                    // 一直循环，循环到任务结束也就停止
                    Future<Boolean> future = threadPool.submit(Threads.wrapCallable(new SplitMoveWorkRunner(ShardingTaskServiceHelper.assembleMoveWork(WorkType.SplitMove, splitEntity, taskEntity, mainProgress, configuration), configuration.getRoute(), splitEntity)));
                    futureList.add(future);
                }
                Thread.sleep(2000L);
            }

            // A failed analysis is routed through the interrupt handler with the throwable the
            // Communication holds.
            if(analysisCommunication.getState() == State.FAILED){
                // 如果是failed，需要进入线程池异常补偿
                handleTaskInterruptedThrowable(analysisCommunication.getThrowable(), "AnalysisWork");
            }else if(analysisCommunication.getState() == State.PAUSED){
                isPaused = true;
            }

            // After a normal run, every split task still unexecuted in the database is submitted,
            // including any queued entries the polling loop never took.
            if(!isException && !isPaused){
                // 正常执行的情况下：
                // 主线程结束之后，判断切片任务时候还有未执行的，处理一遍处理
                List<ShardSplitTaskEntity> splitTaskEntities = ShardSplitTaskRepository.get().loadUnexecutedSplitTaskList(taskEntity.getId());
                if(!splitTaskEntities.isEmpty()){
                    for(ShardSplitTaskEntity splitEntity : splitTaskEntities){
                        Future<Boolean> future = threadPool.submit(Threads.wrapCallable(new SplitMoveWorkRunner(ShardingTaskServiceHelper.assembleMoveWork(WorkType.SplitMove, splitEntity, taskEntity, mainProgress, configuration),  configuration.getRoute(), splitEntity)));
                        futureList.add(future);
                    }
                }
            }

            // 判断每个线程返回情况
            for(Future<Boolean> future : futureList) {
                try {
                    if (isException) {
                        future.cancel(true);
                    } else if (!isPaused) {
                        isPaused = future.get();
                    } else {
                        future.get();
                    }
                } catch (Throwable e) {
                    handleTaskInterruptedThrowable(e, "ShardingAnalysisService future.get");
                }
            }
            // 用户主动停止没有异常，异常需要再次catch，将内部异常抛出
            handleThreadPoolException(threadPool);
        }

        // 暂停了就需要
        if(handleTaskPaused()){ return true;}
        checkTaskClosed(BosRes.get("bos-xdb-manager", "ShardingAnalysisService_0", "There are outstanding analysis task"));
        return false;
    }

    /**
     * Returns the first column of the first row of the query, or null when no row comes back. A
     * MIN over an empty table also yields null. The table and column names are concatenated
     * directly into the SQL.
     */
    private Object getMinPk(DBRoute route, String table, String pkField){
        StringBuilder sql = new StringBuilder(128);
        sql.append(" select min(").append(pkField).append(") from ").append(table);
        return DB.query(route, sql.toString(),  rs -> {
            while (rs.next()){
                return rs.getObject(1);
            }
            return null;
        } );
    }

    private Object getMaxPk(DBRoute route, String table, String pkField){
        StringBuilder sql = new StringBuilder(128);
        sql.append(" select max(").append(pkField).append(") from ").append(table);
        return DB.query(route, sql.toString(),  rs -> {
            while (rs.next()){
                return rs.getObject(1);
            }
            return null;
        } );
    }

    /**
     * Two sources count as a pause: the local isPaused flag, or a pause registered in
     * ShardTaskRuntime for the main table. Either one suspends the task, logs, publishes a Task
     * Paused operation log, and returns true.
     */
    private boolean handleTaskPaused(){
        if (isPaused) {
            ShardTaskRepository.get().setTaskSuspended(taskEntity.getId());
            XDBManagerUtil.logInfo(MessageFormat.format("ArchiveTaskHandler ShardingAnalysisService doSharding paused,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
            ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_0", "Task Paused"), getProgressType());
            return true;
        }
        if (ShardTaskRuntime.get().isTaskPaused(configuration.getMainTable())) {
            ShardTaskRepository.get().setTaskSuspended(taskEntity.getId());
            XDBManagerUtil.logInfo(MessageFormat.format("ArchiveTaskHandler ShardingAnalysisService doSharding paused,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
            ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_0", "Task Paused"), getProgressType());
            return true;
        }
        return false;
    }

    /* @Param message:
    * @Description: 判断是否有未完成的切片分片任务
    */
    public void checkTaskClosed(String message) {
        // Any split task of this task still counted as unclosed turns a finished run into a
        // RuntimeException carrying the given message.
        long unclosed = ShardSplitTaskRepository.get().countSplitTaskUnclosed(taskEntity.getId());
        if(unclosed > 0){
            throw new RuntimeException(message);
        }
    }

}
