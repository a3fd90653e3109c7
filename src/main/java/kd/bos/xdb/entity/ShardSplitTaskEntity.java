package kd.bos.xdb.entity;

/**
 * One row of t_cbs_shard_split_task: a slice of the main table's keys (one day of ids) that the
 * analysis reads. The keys are stored as text; the tail is exclusive and null means open.
 */
public class ShardSplitTaskEntity implements ITaskEntity {

    private long id;
    private String entitynumber;
    private String remark;
    private String headPk;
    private String tailPk;
    private String progresssign;

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    /**
     * The slice's day, yyyyMMdd.
     */
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getHeadPk() {
        return headPk;
    }

    public void setHeadPk(String headPk) {
        this.headPk = headPk;
    }

    public String getTailPk() {
        return tailPk;
    }

    public void setTailPk(String tailPk) {
        this.tailPk = tailPk;
    }

    @Override
    public String getProgresssign() {
        return progresssign;
    }

    public void setProgresssign(String progresssign) {
        this.progresssign = progresssign;
    }
}
