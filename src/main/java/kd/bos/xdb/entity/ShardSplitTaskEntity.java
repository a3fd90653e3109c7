package kd.bos.xdb.entity;

/**
 * One row of t_cbs_shard_split_task: a slice of the main table's keys (one day of ids, or a run
 * of keys) that the analysis reads.
 */
public class ShardSplitTaskEntity extends TaskEntityAbst {

    private String remark;

    /**
     * The slice's day, yyyyMMdd, or its first key.
     */
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
