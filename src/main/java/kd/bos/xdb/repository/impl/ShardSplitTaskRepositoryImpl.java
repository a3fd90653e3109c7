/*
 * Writes, reads and fails the analysis slices of a task in t_cbs_shard_split_task. insertSplitTask
 * adds one unexecuted row per SplitInfo, and loadUnexecutedSplitTaskList returns the slices still
 * to run. countSplitTaskUnclosed tells whether any slice has not succeeded. deleteSplitTask
 * removes every slice of the task whatever its status.
 */
package kd.bos.xdb.repository.impl;

import java.util.List;

import kd.bos.id.ID;
import kd.bos.xdb.entity.ShardSplitTaskEntity;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.repository.ShardSplitTaskRepository;
import kd.bos.xdb.task.service.analysis.entity.SplitInfo;

public class ShardSplitTaskRepositoryImpl implements ShardSplitTaskRepository {

    /**
     * Stateless singleton, returned by ShardSplitTaskRepository.get().
     */
    public static final ShardSplitTaskRepositoryImpl instance = new ShardSplitTaskRepositoryImpl();

    @Override
    public void deleteSplitTask(long taskId) {
        RepositorySql.update("delete from t_cbs_shard_split_task where ftaskid = ?", taskId);
    }

    /**
     * Ids come from ID.genLongId() in list order, like the progress rows, so they never equal a
     * task id. The keys are stored as text.
     */
    @Override
    public void insertSplitTask(long taskId, String entityNumber, List<SplitInfo> splitList) {
        // Each slice is a separate insert statement; an empty list inserts nothing.
        for (SplitInfo info : splitList) {
            // A null head or tail key stays null; any other key is stored through toString(), so a
            // key of 10 is stored as "10".
            RepositorySql.update("insert into t_cbs_shard_split_task(fid, ftaskid, fentitynumber, fremark, fheadpk, ftailpk, ftotalcount, fnum, fstatus)"
                    + " values (?,?,?,?,?,?,?,?,?)", ID.genLongId(), taskId, entityNumber, info.getRemark(),
                    info.getHeadPk() == null ? null : info.getHeadPk().toString(), info.getTailPk() == null ? null : info.getTailPk().toString(),
                    info.getTotalCount(), info.getNum(), ShardTaskStatusEnum.UNEXECUTED.getKey());
        }
    }

    @Override
    public List<ShardSplitTaskEntity> loadUnexecutedSplitTaskList(long taskId) {
        // Reads only id, entity, remark and progress sign; the key range and the counts are not
        // loaded.
        return RepositorySql.list("select fid,fentitynumber,fremark,fprogresssign from t_cbs_shard_split_task"
                + " where ftaskid = ? and fstatus in (?,?,?) order by fid", rs -> {
                    ShardSplitTaskEntity entity = new ShardSplitTaskEntity();
                    entity.setId(rs.getLong(1));
                    entity.setEntitynumber(rs.getString(2));
                    entity.setRemark(rs.getString(3));
                    entity.setProgresssign(rs.getString(4));
                    return entity;
                }, taskId, ShardTaskStatusEnum.UNEXECUTED.getKey(), ShardTaskStatusEnum.FAILED.getKey(), ShardTaskStatusEnum.SUSPENDED.getKey());
    }

    @Override
    public long countSplitTaskUnclosed(long taskId) {
        // Counts slices not in success status; 0 when all of them succeeded or the task has none.
        return RepositorySql.count("select count(1) from t_cbs_shard_split_task where ftaskid = ? and fstatus <> ?",
                taskId, ShardTaskStatusEnum.SUCCESS.getKey());
    }

    @Override
    public void setSplitTaskFailedByTaskId(long taskId) {
        // Matches on ftaskid rather than fid, so it fails every executing slice of the task at
        // once and leaves slices in other statuses alone.
        RepositorySql.setStatus("t_cbs_shard_split_task", "fstatus", "ftaskid", taskId, ShardTaskStatusEnum.FAILED, ShardTaskStatusEnum.EXECUTING);
    }
}
