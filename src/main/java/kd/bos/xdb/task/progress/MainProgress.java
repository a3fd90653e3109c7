package kd.bos.xdb.task.progress;

import java.util.Properties;
import java.util.concurrent.Semaphore;

import kd.bos.xdb.XDBManagerUtil;

/**
 * Progress of the current node of a task, kept as properties text in the task's fprogresssign.
 * Keys starting with "sub." belong to a task-level SubProgress and are left alone on store.
 */
public class MainProgress {

    private final long taskId;
    private final String entitynumber;
    private final Properties props;
    /** Limits concurrent deletes on the PK table by the works of one node. */
    private final Semaphore deletePKSemaphore = new Semaphore(1);
    /** Set when the node is reset: the next store drops the sub keys of the last node. */
    private boolean resetSub;

    private MainProgress(long taskId, String entitynumber, Properties props) {
        this.taskId = taskId;
        this.entitynumber = entitynumber;
        this.props = props;
    }

    public static MainProgress of(long taskId, String entitynumber, String progresssign) {
        Properties p = ProgressUtil.parse(progresssign);
        p.keySet().removeIf(k -> ((String) k).startsWith("sub."));
        return new MainProgress(taskId, entitynumber, p);
    }

    public long getTaskId() {
        return taskId;
    }

    public void store() {
        store(true);
    }

    /**
     * Writes the progress to the task row; log=true also logs the current description.
     */
    public void store(boolean log) {
        ProgressUtil.storeSign("t_cbs_shard_task", taskId, props, false, resetSub);
        resetSub = false;
        if (log) {
            XDBManagerUtil.logInfo("Task " + entitynumber + "#" + taskId + ": " + props.getProperty("progressDesc_1", ""));
        }
    }

    public boolean isCurStepExecuted() {
        return Boolean.parseBoolean(props.getProperty("curStepExecuted"));
    }

    public void setCurStepExecuted(boolean curStepExecuted) {
        set("curStepExecuted", curStepExecuted);
        resetSub |= !curStepExecuted;
    }

    public long getMovingShardingIndex() {
        return Long.parseLong(props.getProperty("movingShardingIndex", "-1"));
    }

    public void setMovingShardingIndex(long movingShardingIndex) {
        set("movingShardingIndex", movingShardingIndex);
    }

    public void setProgressDesc_1(String desc) {
        set("progressDesc_1", desc);
    }

    public void setProgressDesc_2(String desc) {
        set("progressDesc_2", desc);
    }

    public void setTotalRecord(long totalRecord) {
        set("totalRecord", totalRecord);
    }

    public void setMovedRecord(long movedRecord) {
        set("movedRecord", movedRecord);
    }

    public void setSourceTableCount(int sourceTableCount) {
        set("sourceTableCount", sourceTableCount);
    }

    public void setTerminable(boolean terminable) {
        set("terminable", terminable);
    }

    public void setExecSql(String execSql) {
        set("execSql", execSql);
    }

    public void incRunRound() {
        set("runRound", Integer.parseInt(props.getProperty("runRound", "0")) + 1);
    }

    public String getProgressType() {
        return props.getProperty("progressType");
    }

    public void setProgressType(String progressType) {
        set("progressType", progressType);
    }

    public boolean isRenamePkTempTable() {
        return Boolean.parseBoolean(props.getProperty("renamePkTempTable"));
    }

    public void setRenamePkTempTable() {
        set("renamePkTempTable", true);
    }

    public Semaphore getDeletePKSemaphore() {
        return deletePKSemaphore;
    }

    private void set(String key, Object value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, String.valueOf(value));
        }
    }
}
