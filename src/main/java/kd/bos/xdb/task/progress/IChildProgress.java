package kd.bos.xdb.task.progress;

/**
 * Progress of one unit of work (a progress row, a slice, or a task-level scan) below a MainProgress.
 */
public interface IChildProgress {

    void setProgressDesc_1(String desc);

    void setProgressDesc_2(String desc);

    void setProgressDesc_3(String desc);

    void setExecSql(String sql);

    /**
     * True when the unit resumes after an earlier run, so rows of the batch in flight may already
     * be written and must be cleared before they are written again.
     */
    boolean isNeedDel();

    void setNeedDel(boolean needDel);

    void setToPk(Object toPk);

    void setMovingShardingIndex(long index);

    void store();

    void store(boolean log);

    MainProgress getParentSp();
}
