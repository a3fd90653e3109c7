/*
 * Static helpers shared by the sharding task services. Three catch methods log a throwable's full
 * stack trace, move the task or its records to FAILED or mark the current node interrupted, and
 * publish an operation log. assembleMoveWork builds the work object for one slice or progress
 * record. It first derives a SubProgress linked to the main progress through getSubProgress, then
 * passes it to WorkFactory.getWork, so both methods must agree on which entity type each WorkType
 * carries.
 */
package kd.bos.xdb.task.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ITaskEntity;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardSplitTaskEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.repository.ShardSplitTaskRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.MainProgress;
import kd.bos.xdb.task.progress.SubProgress;

/**
 * 分片任务服务辅助类。
 * <p>一个static来的起到帮助作用的</p>
 * <ul>
 *     <li>捕获执行异常，update任务状态【此处注意下手动暂停和故障的区分】</li>
 *     <li>捕获任务手动暂停或故障</li>
 *     <li>容器任务处理容器异常时抛出的异常</li>
 * </ul>
 */
public class ShardingTaskServiceHelper {
    /* @Param e
    * @Param taskNodeEnum
    * @Param taskEntity
    * @Description: handle the throwable & log
    */
    public static void catchThrowable(Throwable e, ShardTaskNodeEnum taskNodeEnum, ShardTaskEntity taskEntity){
        // 获取exception详细信息方法
        StringWriter sw = new StringWriter();
        // The stack trace is rendered into a string so it can go into the log message and the
        // published operation log.
        e.printStackTrace(new PrintWriter(sw));
        String error = MessageFormat.format("ShardTaskMovingHandler Setting next step to <{0}> error, taskId:{1}, entitynumber:{2}, errorinfo:{3}",
                taskNodeEnum.getKey(), taskEntity.getId(), taskEntity.getEntitynumber(), sw.toString());
        XDBManagerUtil.logError(error, e);
        // EXECUTING is passed as the expected current status and FAILED as the next one.
        ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.EXECUTING, ShardTaskStatusEnum.FAILED);
        ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), error, "TASKSWITCHERROR");
    }

    /* @Param e
    * @Param tag
    * @Param taskEntity
    * @Param mainTable
    * @Param progressType
    * @return String: 异常堆栈信息
    * @Description: hanlde exception
    */
    public static String catchTaskInterruptedThrowable(Throwable e, String tag, ShardTaskEntity taskEntity, String mainTable, String progressType){
        // 获取exception详细信息方法
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String error = MessageFormat.format("ShardTaskMovingHandler {0} error,entitynumber:{1}, taskId:{2}, errorinfo:{3}",
                tag ,taskEntity.getEntitynumber(), taskEntity.getId(), sw.toString());
        XDBManagerUtil.logError(error, e);
        // Unlike catchThrowable, this does not fail the task record. It only flags the current
        // node of mainTable as interrupted in the shard runtime.
        ShardTaskRuntime.get().setTaskInterruptedCurrentNode(true, mainTable);
        ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), error, progressType);
        // The caller gets the same stack trace text that was logged and published.
        return sw.toString();
    }

    /* @Param e
    * @Param taskEntity
    * @Description: 容器处理异常方法
    */
    public static void catchContainerThrowable(Throwable e, ShardTaskEntity taskEntity){
        // 获取exception详细信息方法
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        // Handles container-level failures. It fails the task, all of its split tasks and all of
        // its progress records.
        String error = MessageFormat.format("ShardTaskMovingHandler TaskContainer handler error, taskId:{0}, entitynumber:{1}, errorinfo:{2}", taskEntity.getId(), taskEntity.getEntitynumber(), sw.toString());
        XDBManagerUtil.logError(error, e);
        // 任务id主键，查询当前任务是否暂停；和执行状态
        ShardTaskEntity curTaskEntity = ShardTaskRepository.get().loadTask(taskEntity.getId());
        // 如果是未执行，改成故障
        if(ShardTaskStatusEnum.UNEXECUTED == curTaskEntity.getTaskstatus()){
            // The expected current status passed to setNextTaskstatus matches the status just
            // loaded, so UNEXECUTED, PAUSE and any other status each have their own transition to
            // FAILED.
            ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.FAILED);
        }else if(ShardTaskStatusEnum.PAUSE == curTaskEntity.getTaskstatus()){
            ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.FAILED);
        }else{
            // Every status other than UNEXECUTED and PAUSE is treated as EXECUTING here.
            ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.EXECUTING, ShardTaskStatusEnum.FAILED);
        }
        // Split tasks and progress records are failed by task id as well, so no child record is
        // left looking runnable.
        ShardSplitTaskRepository.get().setSplitTaskFailedByTaskId(taskEntity.getId());
        ShardProgressRepository.get().setProgressFailedByTaskId(taskEntity.getId());
        ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), error, "MOVINGHANDLER");
    }

    /* @Param workType：工作类型
    * @Param iTaskEntity：当前任务，可能是切片任务或者分片任务；都是 ITaskEntity
    * @Param taskEntity： 分片任务
    * @Param mainProgress：主进度任务
    * @Param configuration：配置参数
    * @return IWork:
    * @Description: work Manager
    */
    public static IWork assembleMoveWork(WorkType workType, ITaskEntity iTaskEntity,
                                          ShardTaskEntity taskEntity, MainProgress mainProgress, Configuration configuration){
        // The SubProgress is built before the work because every work constructor in WorkFactory
        // takes it as an argument.
        SubProgress subProgress = getSubProgress(workType, iTaskEntity, taskEntity, mainProgress);
        return WorkFactory.getWork(workType, iTaskEntity, taskEntity, subProgress, configuration);
    }

    /**
     * The cast depends on workType. SplitMove requires a ShardSplitTaskEntity, and every other
     * type requires a ShardProgressEntity. Any other pairing throws ClassCastException.
     */
    public static SubProgress getSubProgress(WorkType workType, ITaskEntity splitEntity, ShardTaskEntity taskEntity,
                                              MainProgress mainProgress){
        long id;
        String progresssign;
        String movingTable;
        if(workType == WorkType.SplitMove){
            ShardSplitTaskEntity localTask = (ShardSplitTaskEntity)splitEntity;
            id = localTask.getId();
            progresssign = localTask.getProgresssign();
            // For split tasks the moving table comes from the remark field, not from a table
            // column.
            movingTable = localTask.getRemark();
        }else{
            ShardProgressEntity progressEntity = (ShardProgressEntity) splitEntity;
            id = progressEntity.getId();
            progresssign = progressEntity.getProgresssign();
            movingTable = progressEntity.getShardTable();
        }
        // The SubProgress is keyed by the child record's id, the task's entity number and the
        // record's progresssign, and it reports to mainProgress as its parent.
        SubProgress subProgress = SubProgress.of(id, taskEntity.getEntitynumber(), progresssign);
        subProgress.setParentSp(mainProgress);
        if(workType == WorkType.SplitMove){
            subProgress.setSplit(true);
        }
        // Both disable move types leave the moving table unset. All other types record it.
        if(workType != WorkType.DisableMove && workType != WorkType.DisableAdaptiveMove){
            subProgress.setMovingTable(movingTable);
        }
        return subProgress;
    }

}
