package kd.bos.xdb.repository.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.repository.ShardTaskRepository;

import static kd.bos.xdb.enums.ShardTaskStatusEnum.EXECUTING;
import static kd.bos.xdb.enums.ShardTaskStatusEnum.FAILED;
import static kd.bos.xdb.enums.ShardTaskStatusEnum.PAUSE;
import static kd.bos.xdb.enums.ShardTaskStatusEnum.SUCCESS;
import static kd.bos.xdb.enums.ShardTaskStatusEnum.SUSPENDED;
import static kd.bos.xdb.enums.ShardTaskStatusEnum.TERMINATED;
import static kd.bos.xdb.enums.ShardTaskStatusEnum.UNEXECUTED;

/**
 * Task rows (t_cbs_shard_task). Status changes are conditional on the statuses they may leave
 * and return the rows changed, so 0 means the task was not in such a status.
 */
public class ShardTaskRepositoryImpl implements ShardTaskRepository {

    /**
     * Stateless singleton, returned by ShardTaskRepository.get().
     */
    public static final ShardTaskRepositoryImpl instance = new ShardTaskRepositoryImpl();

    private static final String COLUMNS = " fid,ftaskid,fentitynumber,fconfigid,ftasktype,ftasknode,ftaskstatus,fprogresssign,ftotalrecord,fmovingrecord from t_cbs_shard_task ";

    private static ShardTaskEntity read(ResultSet rs) throws SQLException {
        ShardTaskEntity entity = new ShardTaskEntity();
        entity.setId(rs.getLong(1));
        entity.setTaskid(rs.getLong(2));
        entity.setEntitynumber(rs.getString(3));
        entity.setConfigid(rs.getLong(4));
        entity.setTasktype(ShardTaskTypeEnum.from(rs.getString(5)));
        entity.setTasknode(ShardTaskNodeEnum.from(rs.getString(6)));
        entity.setTaskstatus(ShardTaskStatusEnum.from(rs.getString(7)));
        entity.setProgresssign(rs.getString(8));
        entity.setTotalRecord(rs.getLong(9));
        entity.setMovingRecord(rs.getLong(10));
        return entity;
    }

    private static int setStatus(long taskId, ShardTaskStatusEnum to, ShardTaskStatusEnum... from) {
        return RepositorySql.setStatus("t_cbs_shard_task", "ftaskstatus", "fid", taskId, to, from);
    }

    /**
     * Unexecuted tasks by ascending id; a null entity number means those of every entity.
     */
    @Override
    public List<ShardTaskEntity> loadUnexecutedTaskList(String entityNumber) {
        if (entityNumber == null) {
            return RepositorySql.list("select" + COLUMNS + "where ftaskstatus = ? order by fid", ShardTaskRepositoryImpl::read, UNEXECUTED.getKey());
        }
        return RepositorySql.list("select" + COLUMNS + "where ftaskstatus = ? and fentitynumber = ? order by fid",
                ShardTaskRepositoryImpl::read, UNEXECUTED.getKey(), entityNumber);
    }

    /**
     * The entity's newest task. An entity without tasks gives an empty task (no type, node or
     * status), so that callers can test its type without a null check.
     */
    @Override
    public ShardTaskEntity loadLatestTask(String entityNumber) {
        ShardTaskEntity task = RepositorySql.first("select top 1" + COLUMNS + "where fentitynumber = ? order by fid desc",
                ShardTaskRepositoryImpl::read, entityNumber);
        return task == null ? new ShardTaskEntity() : task;
    }

    /**
     * Executing tasks of every entity.
     */
    @Override
    public List<ShardTaskEntity> loadRunningTaskList() {
        return RepositorySql.list("select" + COLUMNS + "where ftaskstatus = ? order by fid", ShardTaskRepositoryImpl::read, EXECUTING.getKey());
    }

    /**
     * The entity's oldest unexecuted task, or null.
     */
    @Override
    public ShardTaskEntity loadUnexecutedTask(String entityNumber) {
        List<ShardTaskEntity> list = loadUnexecutedTaskList(entityNumber);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public ShardTaskEntity loadTask(long taskId) {
        return RepositorySql.first("select" + COLUMNS + "where fid = ?", ShardTaskRepositoryImpl::read, taskId);
    }

    @Override
    public int setNextTaskNode(long taskId, ShardTaskNodeEnum cur, ShardTaskNodeEnum next) {
        return RepositorySql.update("update t_cbs_shard_task set ftasknode = ? where fid = ? and ftasknode = ?",
                next.getKey(), taskId, cur.getKey());
    }

    @Override
    public int setTaskWarningstatus(long taskId, ShardTaskNodeEnum node) {
        return RepositorySql.update("update t_cbs_shard_task set fwarningnode = ? where fid = ?", node.getKey(), taskId);
    }

    @Override
    public int setTaskPause(long taskId) {
        return setStatus(taskId, PAUSE, UNEXECUTED, EXECUTING);
    }

    /**
     * Puts a paused, suspended or failed task back in the queue; its node and progress stay, so the
     * next run goes on from there.
     */
    @Override
    public int setTaskContinue(long taskId) {
        return setStatus(taskId, UNEXECUTED, PAUSE, SUSPENDED, FAILED);
    }

    @Override
    public int setTaskTerminated(long taskId) {
        return setStatus(taskId, TERMINATED, UNEXECUTED, EXECUTING, FAILED, PAUSE, SUSPENDED);
    }

    @Override
    public int setTaskUnexecuted(long taskId) {
        return setStatus(taskId, UNEXECUTED);
    }

    @Override
    public int setTaskSuspended(long taskId) {
        return setStatus(taskId, SUSPENDED, EXECUTING, PAUSE);
    }

    /**
     * Claims an unexecuted task for this node.
     */
    @Override
    public int updateExecuting(long taskId, String execNode, String execHost, String triggerName) {
        return RepositorySql.update("update t_cbs_shard_task set ftaskstatus = ?, fexecnode = ?, fexechost = ?, ftriggername = ? where fid = ? and ftaskstatus = ?",
                EXECUTING.getKey(), execNode, execHost, triggerName, taskId, UNEXECUTED.getKey());
    }

    @Override
    public int updateSuccess(long taskId) {
        return setStatus(taskId, SUCCESS, EXECUTING, PAUSE);
    }

    @Override
    public int setNextTaskstatus(long taskId, ShardTaskStatusEnum cur, ShardTaskStatusEnum next) {
        return setStatus(taskId, next, cur);
    }
}
