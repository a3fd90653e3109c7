package kd.bos.xdb.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.xdb.ShardTestSupport;
import kd.bos.xdb.repository.ShardTaskRepository;

/**
 * Pause, failure and resume of a SHARDENABLE task through the dispatcher: 6 months of 2500 bills
 * (3 pages a shard), paused or failed during a node, continued as the host does, run again.
 */
public class PauseResumeTest extends ShardTestSupport {
    static final int MONTHS = 6, PER_MONTH = 2500, BILLS = MONTHS * PER_MONTH;

    @BeforeEach
    void setUp() throws Exception {
        reset();
        createBills(0);
        DB.execute(ROUTE, "/*dialect*/insert into " + MAIN + " select 1000 + i, 'BILL-' || i, timestamp '2026-01-05' + (i % " + MONTHS
                + ") * interval '1 month', i from generate_series(1, " + BILLS + ") i;"
                + "insert into " + ENTRY + " select 1000000 + i * 10 + j, 1000 + i, j from generate_series(1, " + BILLS + ") i, generate_series(1, 2) j");
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("xdb.task.parallel");
    }

    static long q(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    static String status(long task) {
        return DB.query(DBRoute.base, "select ftaskstatus || ' ' || ftasknode from t_cbs_shard_task where fid = ?", new Object[]{task},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    static long progress(long task, String status) {
        return q("select count(*) from t_cbs_shard_progress where ftaskid = ? and fstatus = ?", task, status);
    }

    static long newTask() {
        return insertTask(insertConfig("DateMonthStrategy", "", "fbizdate", "0"), "shardenable");
    }

    /** The host's continue: the task back in the queue, the pause flag cleared; then the dispatcher. */
    static void continueAndDispatch(long task) {
        assertEquals(1, ShardTaskRepository.get().setTaskContinue(task));
        ShardingManager.get().notifyLimitTaskPaused(false, MAIN);
        dispatch(task);
        assertEquals("2 clustertbunlock", status(task));
    }

    /** The end of an unbroken run: every row once, in the shard of its month, equal to the original; nothing moved twice. */
    static void assertMovedOnce(long task) {
        StringBuilder h = new StringBuilder(), e = new StringBuilder();
        for (int m = 1; m <= MONTHS; m++) {
            String s = "20260" + m;
            h.append(m > 1 ? " union all " : "").append("select * from \"" + MAIN + "$" + s + "\" where to_char(fbizdate, 'YYYYMM') = '" + s + "'");
            e.append(m > 1 ? " union all " : "").append("select * from \"" + ENTRY + "$" + s + "\"");
        }
        for (String[] t : new String[][]{{MAIN, h.toString()}, {ENTRY, e.toString()}}) {
            long rows = DB.query(ROUTE, "/*dialect*/select count(*) from (" + t[1] + ") x", rs -> rs.next() ? rs.getLong(1) : 0L);
            long diff = DB.query(ROUTE, "/*dialect*/select count(*) from ((" + t[1] + ") except all select * from \"" + t[0] + "$bak\") x",
                    rs -> rs.next() ? rs.getLong(1) : 0L);
            assertEquals(count(ROUTE, t[0] + "$bak"), rows, t[0]);
            assertEquals(0, diff, t[0]);
        }
        assertEquals(BILLS, count(ROUTE, MAIN + "$bak"));
        assertEquals(BILLS, q("select fmovingrecord from t_cbs_shard_task where fid = ?", task));
        assertEquals(BILLS, q("select ftotalrecord from t_cbs_shard_task where fid = ?", task));
        assertEquals(MONTHS, progress(task, "2"));
        assertEquals("2", configStatus(q("select fconfigid from t_cbs_shard_task where fid = ?", task)));
    }

    /** Paused by the host in the middle of the data move (a shard's second page), it is suspended there and later goes on from there. */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void pausedMoveResumesWhereItStopped(boolean parallel) throws Exception {
        System.setProperty("xdb.task.parallel", String.valueOf(parallel));
        long task = newTask();
        boolean[] done = {false};
        Thread pauser = new Thread(() -> {
            while (!done[0] && q("select fmovingrecord from t_cbs_shard_task where fid = ?", task) < PER_MONTH + 1000) {
                Thread.yield();
            }
            ShardTaskRepository.get().setTaskPause(task);
            ShardingManager.get().notifyLimitTaskPaused(true, MAIN);
        });
        pauser.start();
        dispatch(task);
        done[0] = true;
        pauser.join();

        assertEquals("6 datamove", status(task));
        assertTrue(progress(task, "6") >= 1);
        assertEquals(0, progress(task, "1"));
        long moved = q("select fmovingrecord from t_cbs_shard_task where fid = ?", task);
        assertTrue(moved > PER_MONTH && moved < BILLS, "moved " + moved);
        // Not continued yet: the dispatcher leaves it alone.
        dispatch(task);
        assertEquals("6 datamove", status(task));

        continueAndDispatch(task);
        assertMovedOnce(task);
    }

    /** A shard table refusing a row fails the task with its rows FAILED and the stack logged; mended and continued, it completes. */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void failedMoveCompletesAfterMend(boolean parallel) throws Exception {
        System.setProperty("xdb.task.parallel", String.valueOf(parallel));
        // Bill 6007 is in February, on that shard's second page.
        DB.execute(ROUTE, "/*dialect*/create table \"" + MAIN + "$_\" (like " + MAIN + " including all);"
                + "alter table \"" + MAIN + "$_\" add constraint ck_bill check (fbillno <> 'BILL-6007')");
        long task = newTask();
        dispatch(task);

        assertEquals("3 datamove", status(task));
        assertEquals(1, q("select count(*) from t_cbs_shard_progress where ftaskid = ? and fshardindex = 202602 and fstatus = '3'", task));
        assertEquals(0, progress(task, "1"));
        assertEquals(1, q("select count(*) from t_cbs_shard_oplog where ftaskid = ? and ftype = 'MOVINGHANDLER' and fmessage like '%ck_bill%'", task));

        DB.execute(ROUTE, "/*dialect*/alter table \"" + MAIN + "$_\" drop constraint ck_bill; alter table \"" + MAIN + "$202602\" drop constraint ck_bill");
        continueAndDispatch(task);
        assertMovedOnce(task);
    }

    /** A failed slice analysis leaves its split row FAILED; continued, the analysis goes on from the slice's last key without filing a key twice. */
    @Test
    void failedAnalysisCompletesAfterMend() throws Exception {
        DB.execute(ROUTE, "/*dialect*/create table \"" + MAIN + "$m202602\" (fid bigint primary key constraint ck_fid check (fid <> 13007))");
        long task = newTask();
        dispatch(task);

        assertEquals("3 sliceanalysis", status(task));
        assertEquals(1, q("select count(*) from t_cbs_shard_split_task where ftaskid = ? and fstatus = '3'", task));
        assertEquals(1, q("select count(*) from t_cbs_shard_oplog where ftaskid = ? and ftype = 'MOVINGHANDLER' and fmessage like '%ck_fid%'", task));

        DB.execute(ROUTE, "/*dialect*/alter table \"" + MAIN + "$m202602\" drop constraint ck_fid");
        continueAndDispatch(task);
        assertMovedOnce(task);
    }

    /** Which statuses a pause, a suspension and a continue may leave. */
    @Test
    void statusChangesOnlyFromAllowedStatuses() {
        ShardTaskRepository r = ShardTaskRepository.get();
        long task = newTask();
        assertEquals(0, r.setTaskContinue(task));
        assertEquals(0, r.setTaskSuspended(task));
        assertEquals(1, r.setTaskPause(task));
        assertEquals(1, r.setTaskSuspended(task));
        assertEquals(0, r.setTaskPause(task));
        assertEquals(1, r.setTaskContinue(task));
        assertEquals(1, r.updateExecuting(task, "node", "host", "test"));
        assertEquals(0, r.setTaskContinue(task));
        assertEquals(1, r.updateSuccess(task));
        assertEquals(0, r.setTaskContinue(task));
        assertEquals(0, r.setTaskSuspended(task));
    }
}
