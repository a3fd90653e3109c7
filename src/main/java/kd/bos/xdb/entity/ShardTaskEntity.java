/*
 * Holds one task row. On top of the fields shared through TaskEntityAbst it adds the linked
 * config, the task type, its current node and status, and two record counts. ShardTaskExample
 * loads the row with ShardTaskRepository.loadTask after dispatching and prints its type key,
 * status value and node key. For that, those three must be set on any row that has been
 * dispatched.
 */
package kd.bos.xdb.entity;

import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;

/**
 * One row of t_cbs_shard_task.
 */
public class ShardTaskEntity extends TaskEntityAbst {

    /**
     * ShardTaskExample writes this as ftaskid, taking it from its taskid option and using 0 when
     * none is given.
     */
    private long taskid;
    private long configid;
    private ShardTaskTypeEnum tasktype;
    /**
     * The step the task has reached, separate from its status.
     */
    private ShardTaskNodeEnum tasknode;
    private ShardTaskStatusEnum taskstatus;
    private long totalRecord;
    private long movingRecord;

    /**
     * For an unarchive task, the archive config whose route rows it moves back (farchiconfigid).
     */
    public long getTaskid() {
        return taskid;
    }

    public void setTaskid(long taskid) {
        this.taskid = taskid;
    }

    /**
     * Id of the entity's ShardConfigEntity.
     */
    public long getConfigid() {
        return configid;
    }

    public void setConfigid(long configid) {
        this.configid = configid;
    }

    public ShardTaskTypeEnum getTasktype() {
        return tasktype;
    }

    public void setTasktype(ShardTaskTypeEnum tasktype) {
        this.tasktype = tasktype;
    }

    public ShardTaskNodeEnum getTasknode() {
        return tasknode;
    }

    public void setTasknode(ShardTaskNodeEnum tasknode) {
        this.tasknode = tasknode;
    }

    public ShardTaskStatusEnum getTaskstatus() {
        return taskstatus;
    }

    public void setTaskstatus(ShardTaskStatusEnum taskstatus) {
        this.taskstatus = taskstatus;
    }


    public long getTotalRecord() {
        return totalRecord;
    }

    public void setTotalRecord(long totalRecord) {
        this.totalRecord = totalRecord;
    }

    public long getMovingRecord() {
        return movingRecord;
    }

    public void setMovingRecord(long movingRecord) {
        this.movingRecord = movingRecord;
    }
}
