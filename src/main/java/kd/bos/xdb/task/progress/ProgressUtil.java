package kd.bos.xdb.task.progress;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.xdb.entity.ITaskEntity;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.NoShardingHint;

/**
 * SQL on the task, progress and slice rows (route base). Status keys: '0' unexecuted,
 * '1' executing, '2' success, '3' failed, '6' suspended.
 */
public class ProgressUtil {

    public static void insertProgressTable(ShardTaskEntity task, String shardTable, long shardingIndex, long count) {
        insertProgressTable(task, shardTable, shardingIndex, count, null, null);
    }

    /**
     * Ids come from ID.genLongId(), so a progress row id never equals a task id (see SubProgress.store).
     */
    public static void insertProgressTable(ShardTaskEntity task, String shardTable, long shardingIndex, long count,
                                           String originalRoute, String targetRoute) {
        execute("insert into t_cbs_shard_progress(fid, ftaskid, fentitynumber, fshardtable, fshardindex, fshardtotalrecord, foriginal_route, ftarget_route, fstatus)"
                + " values (?,?,?,?,?,?,?,?,'0')", ID.genLongId(), task.getId(), task.getEntitynumber(), shardTable, shardingIndex, count, originalRoute, targetRoute);
    }

    /**
     * Makes sure the task has an open progress row for the index: inserts it when missing and
     * reopens it (count and progress cleared) when an earlier move closed it.
     */
    public static synchronized void openProgress(long taskId, String entitynumber, String shardTable, long shardingIndex) {
        execute("update t_cbs_shard_progress set fstatus = '0', fshardtotalrecord = 0, fprogresssign = null where ftaskid = ? and fshardindex = ? and fstatus = '2'", taskId, shardingIndex);
        execute("insert into t_cbs_shard_progress(fid, ftaskid, fentitynumber, fshardtable, fshardindex, fshardtotalrecord, fstatus) select ?,?,?,?,?,0,'0'"
                + " where not exists (select 1 from t_cbs_shard_progress where ftaskid = ? and fshardindex = ?)",
                ID.genLongId(), taskId, entitynumber, shardTable, shardingIndex, taskId, shardingIndex);
    }

    /**
     * Sets the task's total and resets its moved count, then stores mp.
     */
    public static void storeTotalRecord(ShardTaskEntity task, long totalRecord, MainProgress mp) {
        execute("update t_cbs_shard_task set ftotalrecord = ?, fmovingrecord = 0 where fid = ?", totalRecord, task.getId());
        mp.setTotalRecord(totalRecord);
        mp.store(true);
    }

    /**
     * Adds count to the index's progress row and to the task total, then stores the progress.
     */
    public static void incrToTalRecord(ITaskEntity task, long shardingIndex, int count, IChildProgress progress) {
        long taskId = progress.getParentSp().getTaskId();
        execute("update t_cbs_shard_progress set fshardtotalrecord = fshardtotalrecord + ? where ftaskid = ? and fshardindex = ?", count, taskId, shardingIndex);
        execute("update t_cbs_shard_task set ftotalrecord = ftotalrecord + ? where fid = ?", count, taskId);
        progress.store(false);
    }

    /**
     * Adds count to the task's moved records, then stores the progress.
     */
    public static void incrMoveRecordAndStore(ShardProgressEntity pe, long shardingIndex, int count, IChildProgress progress) {
        execute("update t_cbs_shard_task set fmovingrecord = fmovingrecord + ? where fid = ?", count, progress.getParentSp().getTaskId());
        progress.store(false);
    }

    /**
     * Claims a slice row for execution; false when it runs or ran elsewhere.
     */
    public static boolean claimSplit(long splitId) {
        return DB.query(DBRoute.base, NoShardingHint.genNoShardingSQL("update t_cbs_shard_split_task set fstatus = '1' where fid = ? and fstatus not in ('1','2') returning fid"),
                new Object[] { splitId }, rs -> rs.next());
    }

    public static void setStatus(boolean split, long id, String status) {
        execute("update " + (split ? "t_cbs_shard_split_task" : "t_cbs_shard_progress") + " set fstatus = ? where fid = ?", status, id);
    }

    static Properties parse(String text) {
        Properties p = new Properties();
        if (text != null) {
            try {
                p.load(new StringReader(text));
            } catch (IOException e) {
                throw ExceptionUtil.wrap(e);
            }
        }
        return p;
    }

    /**
     * Replaces the owner's keys (sub: "sub." keys, else the others) in the row's stored text,
     * keeping the other owner's keys unless dropSub.
     */
    static synchronized void storeSign(String table, long id, Properties own, boolean sub, boolean dropSub) {
        String text = DB.query(DBRoute.base, NoShardingHint.genNoShardingSQL("select fprogresssign from " + table + " where fid = ?"),
                new Object[] { id }, rs -> rs.next() ? rs.getString(1) : null);
        Properties all = parse(text);
        all.keySet().removeIf(k -> dropSub || ((String) k).startsWith("sub.") == sub);
        all.putAll(own);
        StringWriter w = new StringWriter();
        try {
            all.store(w, null);
        } catch (IOException e) {
            throw ExceptionUtil.wrap(e);
        }
        // The first line is the date comment that Properties.store always writes.
        String s = w.toString();
        execute("update " + table + " set fprogresssign = ? where fid = ?", s.substring(s.indexOf('\n') + 1), id);
    }

    private static void execute(String sql, Object... params) {
        DB.execute(DBRoute.base, NoShardingHint.genNoShardingSQL(sql), params);
    }
}
