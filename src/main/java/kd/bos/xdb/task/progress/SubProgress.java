package kd.bos.xdb.task.progress;

import java.util.Properties;

import kd.bos.xdb.XDBManagerUtil;

/**
 * Progress of one progress row, one slice (split=true), or of a task-level scan (id = the task
 * id), kept as "sub." properties in that row's fprogresssign.
 */
public class SubProgress implements IChildProgress {

    private final long id;
    private final Properties props;
    private MainProgress parentSp;
    private boolean split;
    private boolean needDel;

    private SubProgress(long id, Properties props) {
        this.id = id;
        this.props = props;
        // Anything stored before means an earlier run worked on this unit.
        this.needDel = !props.isEmpty();
    }

    public static SubProgress of(long id, String entitynumber, String progresssign) {
        Properties p = ProgressUtil.parse(progresssign);
        p.keySet().removeIf(k -> !((String) k).startsWith("sub."));
        return new SubProgress(id, p);
    }

    @Override
    public MainProgress getParentSp() {
        return parentSp;
    }

    public void setParentSp(MainProgress parentSp) {
        this.parentSp = parentSp;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }

    public void setMovingTable(String movingTable) {
        set("movingTable", movingTable);
    }

    /**
     * The last key written, or null. Numeric keys come back as Long.
     */
    public Object getToPk() {
        String pk = props.getProperty("sub.toPk");
        return pk != null && props.containsKey("sub.toPkNum") ? (Object) Long.valueOf(pk) : pk;
    }

    @Override
    public void setToPk(Object toPk) {
        set("toPk", toPk);
        set("toPkNum", toPk instanceof Number ? true : null);
    }

    public long getMovingShardingIndex() {
        return Long.parseLong(props.getProperty("sub.movingShardingIndex", "-1"));
    }

    @Override
    public void setMovingShardingIndex(long index) {
        set("movingShardingIndex", index);
    }

    @Override
    public void setProgressDesc_1(String desc) {
        set("progressDesc_1", desc);
    }

    @Override
    public void setProgressDesc_2(String desc) {
        set("progressDesc_2", desc);
    }

    @Override
    public void setProgressDesc_3(String desc) {
        set("progressDesc_3", desc);
    }

    @Override
    public void setExecSql(String sql) {
        set("execSql", sql);
    }

    @Override
    public boolean isNeedDel() {
        return needDel;
    }

    @Override
    public void setNeedDel(boolean needDel) {
        this.needDel = needDel;
    }

    @Override
    public void store() {
        store(false);
    }

    /**
     * Writes to the slice row, to the task row (task-level scans), or to the progress row;
     * log=true also logs the current description.
     */
    @Override
    public void store(boolean log) {
        String table = split ? "t_cbs_shard_split_task"
                : parentSp != null && parentSp.getTaskId() == id ? "t_cbs_shard_task" : "t_cbs_shard_progress";
        ProgressUtil.storeSign(table, id, props, true, false);
        if (log) {
            XDBManagerUtil.logInfo("Progress " + table + "#" + id + ": " + props.getProperty("sub.progressDesc_1", ""));
        }
    }

    private void set(String key, Object value) {
        if (value == null) {
            props.remove("sub." + key);
        } else {
            props.setProperty("sub." + key, String.valueOf(value));
        }
    }
}
