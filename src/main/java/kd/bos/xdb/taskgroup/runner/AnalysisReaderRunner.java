/*
 * Slices the main table's primary keys into ranges and records them for the analysis service. The
 * owner sets the Communication, and the task id, before run; run then walks from minPk with one
 * query per slice, and each slice's tail becomes the next head until no key lies SLICE_SIZE places
 * ahead. The collected slices replace the task's old slice rows, the main progress is stored, and
 * the unexecuted slices are offered to the service's queue. The outcome is reported only through
 * the shared Communication.
 */
package kd.bos.xdb.taskgroup.runner;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardSplitTaskEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.repository.ShardSplitTaskRepository;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.MainProgress;
import kd.bos.xdb.task.service.analysis.ShardingAnalysisService;
import kd.bos.xdb.task.service.analysis.entity.SplitInfo;
import kd.bos.xdb.taskgroup.communication.Communication;
import kd.bos.xdb.taskgroup.enums.State;

/**
 * Cuts the main table's keys (not a time-based id sequence) into slices of SLICE_SIZE keys from
 * minPk on, writes them as slice rows and queues them for the analysis service. Ends with the
 * communication SUCCEEDED, PAUSED (nothing written) or FAILED.
 */
public class AnalysisReaderRunner implements Runnable {

    /**
     * Ten pages of keys per slice; used as the query's offset, so a slice spans SLICE_SIZE keys
     * from its head.
     */
    private static final int SLICE_SIZE = XDBManagerConstant.PAGE_SIZE * 10;

    private final ShardingAnalysisService service;
    private final ShardTaskEntity taskEntity;
    private final Configuration configuration;
    private final Object minPk;
    private final MainProgress mainProgress;
    private Communication runnerCommunication;
    /**
     * Id the slice rows are stored under; it stays 0 unless setTaskId is called before run.
     */
    private long taskId;

    public AnalysisReaderRunner(ShardingAnalysisService service, ShardTaskEntity taskEntity, Configuration configuration,
                                Object minPk, MainProgress mainProgress) {
        this.service = service;
        this.taskEntity = taskEntity;
        this.configuration = configuration;
        this.minPk = minPk;
        this.mainProgress = mainProgress;
    }

    public void setRunnerCommunication(Communication runnerCommunication) {
        this.runnerCommunication = runnerCommunication;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    @Override
    public void run() {
        try {
            String pk = configuration.getRootDT().getPrimaryKey().getAlias();
            // The first key of the next slice is the SLICE_SIZE-th key from the current head.
            String sql = "select " + pk + " from " + configuration.getMainTable() + " where " + pk + " >= ? order by " + pk
                    + " limit 1 offset " + SLICE_SIZE;
            List<SplitInfo> splitList = new ArrayList<>();
            Object head = minPk;
            // Example with a SLICE_SIZE of 10 and keys 1 to 25: heads 1, 11 and 21 give tails 11,
            // 21 and null, so three slices numbered 1 to 3 are made and the loop stops. A null
            // minPk gives no slices, yet the old rows are still deleted below.
            while (head != null) {
                // Checked before each query, so a pause returns before the delete below and leaves
                // the task's earlier slice rows as they were.
                if (ShardTaskRuntime.get().isTaskPaused(configuration.getMainTable())) {
                    runnerCommunication.setState(State.PAUSED);
                    return;
                }
                Object tail = DB.query(configuration.getRoute(), ActionUtil.wrapSQL(sql, true, true), new Object[] { head },
                        rs -> rs.next() ? rs.getObject(1) : null);
                SplitInfo splitInfo = new SplitInfo();
                splitInfo.setRemark(String.valueOf(head));
                splitInfo.setHeadPk(head);
                splitInfo.setTailPk(tail);
                // Slice numbers are 1-based and follow key order.
                splitInfo.setNum(splitList.size() + 1);
                splitList.add(splitInfo);
                head = tail;
            }
            // Delete first so a rerun of the task replaces its slices instead of adding a second
            // set.
            ShardSplitTaskRepository.get().deleteSplitTask(taskId);
            ShardSplitTaskRepository.get().insertSplitTask(taskId, taskEntity.getEntitynumber(), splitList);
            mainProgress.setCurStepExecuted(true);
            mainProgress.setSourceTableCount(configuration.getShardingConfigs().size());
            mainProgress.store(false);
            // Slices the queue cannot take are run by the service's sweep of unexecuted slices.
            for (ShardSplitTaskEntity splitTask : ShardSplitTaskRepository.get().loadUnexecutedSplitTaskList(taskId)) {
                service.getSplitTaskQueue().offer(splitTask);
            }
            runnerCommunication.setState(State.SUCCEEDED);
        } catch (Throwable e) {
            XDBManagerUtil.logError("AnalysisReaderRunner failed, entitynumber:" + taskEntity.getEntitynumber(), e);
            runnerCommunication.setThrowable(e);
            runnerCommunication.setState(State.FAILED);
        }
    }
}
