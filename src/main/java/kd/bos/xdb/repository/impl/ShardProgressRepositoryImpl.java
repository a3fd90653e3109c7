/*
 * Reads and moves the progress rows of a task in t_cbs_shard_progress. Both list loads go through
 * SELECT and read, filtered by ftaskid and ordered by fid. updateExecuting only takes rows in the
 * three statuses that loadUnexecutedProgressList selects, so a listed row can be claimed once; a
 * second claim gets 0.
 */
package kd.bos.xdb.repository.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.repository.ShardProgressRepository;

public class ShardProgressRepositoryImpl implements ShardProgressRepository {

    /**
     * Stateless singleton, returned by ShardProgressRepository.get().
     */
    public static final ShardProgressRepositoryImpl instance = new ShardProgressRepositoryImpl();

    private static final String TABLE = "t_cbs_shard_progress";

    /**
     * Ends with the ftaskid placeholder and a space, so the task id is the first parameter and
     * callers can append "and ..." or "order by" directly.
     */
    private static final String SELECT = "select fid,fentitynumber,fshardtable,fshardindex,fshardtotalrecord,foriginal_route,ftarget_route,fprogresssign from t_cbs_shard_progress where ftaskid = ? ";

    private static ShardProgressEntity read(ResultSet rs) throws SQLException {
        ShardProgressEntity entity = new ShardProgressEntity();
        entity.setId(rs.getLong(1));
        entity.setEntitynumber(rs.getString(2));
        entity.setShardTable(rs.getString(3));
        entity.setShardIndex(rs.getLong(4));
        entity.setShardTotalRecord(rs.getLong(5));
        entity.setOriginalRoute(rs.getString(6));
        entity.setTargetRoute(rs.getString(7));
        entity.setProgresssign(rs.getString(8));
        return entity;
    }

    @Override
    public List<ShardProgressEntity> loadUnexecutedProgressList(long taskId, String shardTable) {
        // The parameters follow the placeholders: task id, then the three statuses, then the table
        // when one is given. The list is mutable so that the table can be appended.
        List<Object> params = new ArrayList<>(Arrays.asList(taskId, ShardTaskStatusEnum.UNEXECUTED.getKey(),
                ShardTaskStatusEnum.FAILED.getKey(), ShardTaskStatusEnum.SUSPENDED.getKey()));
        String sql = SELECT + "and fstatus in (?,?,?) ";
        if (shardTable != null) {
            sql += "and fshardtable = ? ";
            params.add(shardTable);
        }
        return RepositorySql.list(sql + "order by fid", ShardProgressRepositoryImpl::read, params.toArray());
    }

    @Override
    public List<ShardProgressEntity> loadProgressList(long taskId) {
        return RepositorySql.list(SELECT + "order by fid", ShardProgressRepositoryImpl::read, taskId);
    }

    @Override
    public long countProgressUnclosed(long taskId) {
        // Counts rows in any status but success, executing ones included. 0 means every row of the
        // task succeeded or the task has none.
        return RepositorySql.count("select count(1) from t_cbs_shard_progress where ftaskid = ? and fstatus <> ?",
                taskId, ShardTaskStatusEnum.SUCCESS.getKey());
    }

    @Override
    public void setProgressFailedByTaskId(long id) {
        RepositorySql.update("update t_cbs_shard_progress set fstatus = ? where (ftaskid = ? or fid = ?) and fstatus = ?",
                ShardTaskStatusEnum.FAILED.getKey(), id, id, ShardTaskStatusEnum.EXECUTING.getKey());
    }

    @Override
    public int updateExecuting(long progressId) {
        return RepositorySql.setStatus(TABLE, "fstatus", "fid", progressId, ShardTaskStatusEnum.EXECUTING,
                ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.FAILED, ShardTaskStatusEnum.SUSPENDED);
    }

    @Override
    public void setProgressSuspended(long progressId) {
        // No from statuses are passed, so this overwrites the status whatever it is.
        RepositorySql.setStatus(TABLE, "fstatus", "fid", progressId, ShardTaskStatusEnum.SUSPENDED);
    }

    @Override
    public void updateProgressSuccess(long progressId) {
        // Unconditional as well, unlike updateExecuting.
        RepositorySql.setStatus(TABLE, "fstatus", "fid", progressId, ShardTaskStatusEnum.SUCCESS);
    }
}
