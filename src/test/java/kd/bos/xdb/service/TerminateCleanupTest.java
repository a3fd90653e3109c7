/*
 * Each test first drives a real task through the dispatcher to a stopped state, by pausing it, by
 * a prototype constraint or by a conflicting table, then terminates it and runs the cleanup helper
 * for its type. The asserts check which tables remain on the demo and archive routes, the row
 * counts of the shards and the $pk rows per shard index. The monthly shards hold 15, 14 and 11
 * bills with two entries each.
 */
package kd.bos.xdb.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.ShardTestSupport;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.repository.ShardTaskRepository;

/**
 * Tasks stopped through the dispatcher (paused or failed), then terminated and cleaned as the host's
 * admin page does it: set TERMINATED, call the helper of the task's type.
 */
public class TerminateCleanupTest extends ShardTestSupport {

    @BeforeEach
    void setUp() throws Exception {
        reset();
    }

    private static ShardTaskEntity terminate(long taskId) {
        // Exactly one task row must turn terminated; the task is reloaded so the helper gets its
        // new status.
        assertEquals(1, ShardTaskRepository.get().setTaskTerminated(taskId));
        return ShardTaskRepository.get().loadTask(taskId);
    }

    private static String status(long taskId) {
        return ShardTaskRepository.get().loadTask(taskId).getTaskstatus().getKey();
    }

    /**
     * Shards the 40 bills through a finished enable job and returns the config id that later
     * archive plans refer to.
     */
    private static long enabled() {
        createBills(40);
        long cfg = insertConfig("DateMonthStrategy", "index_pk=true", "fbizdate", "0");
        assertEquals("2", dispatch(insertTask(cfg, "shardenable")).getTaskstatus().getKey());
        return cfg;
    }

    /** A SHARDENABLE failed in its data move, after its analysis: the shard prototype refuses the last (March) bill. */
    private static long enableStoppedAfterAnalysis() {
        createBills(40);
        // The prototype copies the header's columns, keys and indexes; its check constraint
        // refuses only BILL-40, so only the move of the last bill fails.
        DB.execute(ROUTE, "/*dialect*/create table \"" + MAIN + "$_\" (like " + MAIN + " including all);"
                + "alter table \"" + MAIN + "$_\" add constraint ck_bill check (fbillno <> 'BILL-40')");
        long task = insertTask(insertConfig("DateMonthStrategy", "index_pk=true", "fbizdate", "0"), "shardenable");
        ShardTaskEntity t = dispatch(task);
        assertEquals("3 datamove", t.getTaskstatus().getKey() + " " + t.getTasknode().getKey());
        // The analysis step's tables are already there: a moving table, an entry shard and the $pk
        // table.
        assertTrue(exists(ROUTE, MAIN + "$m202601") && exists(ROUTE, ENTRY + "$202601") && exists(ROUTE, MAIN + "$pk"));
        return task;
    }

    /** Writes an archive plan (version) moving the indexes between the routes and runs its task, paused from the start or not. */
    private static long archive(long cfg, String type, long version, String from, String to, boolean paused, long... indexes) {
        // One plan row per version, then one route row per shard index moved from one route to the
        // other.
        long archi = DB.query(DBRoute.base, "insert into t_cbs_shard_archi (fconfigid, fentitynumber, fversion) values (?, ?, ?) returning fid",
                new Object[]{cfg, ENTITY, version}, rs -> rs.next() ? rs.getLong(1) : 0L);
        for (long idx : indexes) {
            DB.execute(DBRoute.base, "insert into t_cbs_shard_archi_route (fversion, farchiconfigid, fentitynumber, findex, foriginaltable,"
                    + " fshardtable, foriginal_route, ftarget_route) values (?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{version, archi, ENTITY, idx, MAIN, MAIN + "$" + idx, from, to});
        }
        long task = insertTask(cfg, type);
        // ftaskid links the task to its plan.
        DB.execute(DBRoute.base, "update t_cbs_shard_task set ftaskid = ? where fid = ?", new Object[]{archi, task});
        // Paused before dispatch so the task stops at its first pause check; unpaused afterwards
        // so later dispatches run normally.
        ShardTaskRuntime.get().setTaskPaused(paused, MAIN);
        dispatch(task);
        ShardTaskRuntime.get().setTaskPaused(false, MAIN);
        return task;
    }

    private static long pkRows(DBRoute route, long index) {
        // Counts the $pk rows recorded for one shard index on the route.
        return DB.query(route, "/*dialect*/select count(*) from t_demo_bill$pk where findex = ?", new Object[]{index}, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    @Test
    void enableStoppedAfterAnalysisLeavesOnlyTheOriginalsAndADisabledConfig() {
        long task = enableStoppedAfterAnalysis();
        long cfg = ShardTaskRepository.get().loadTask(task).getConfigid();
        ShardingTerminateServiceHelper.dropShardingProcessTable(terminate(task));
        // Only the two original tables remain, with all 40 bills and 80 entries.
        assertEquals(Arrays.asList(MAIN, ENTRY), tables(ROUTE, "t_demo_bill"));
        assertEquals(40, count(ROUTE, MAIN));
        assertEquals(80, count(ROUTE, ENTRY));
        assertEquals("0", configStatus(cfg));
        // The engine no longer routes the entity to the dropped shard tables.
        try (DataSet ds = ORM.create().queryDataSet("t", ENTITY, "billno", new QFilter[0])) {
            int n = 0;
            for (Object r : ds) {
                n++;
            }
            assertEquals(40, n);
        }
        assertEquals("4", status(task));
    }

    @Test
    void failedCleanUpSuspendsTheTaskAndLogsAndCanBeRunAgain() {
        long task = enableStoppedAfterAnalysis();
        // The view depends on the February shard, so dropping that table fails while the view
        // exists.
        DB.execute(ROUTE, "/*dialect*/create view v_hold as select * from t_demo_bill$202602");
        assertThrows(KDException.class, () -> ShardingTerminateServiceHelper.dropShardingProcessTable(terminate(task)));
        // The failure leaves status key 6 and one oplog row with that message for the task.
        assertEquals("6", status(task));
        assertEquals(1L, (long) DB.query(DBRoute.base, "select count(*) from t_cbs_shard_oplog where ftaskid = ? and fmessage = 'ShardingTerminal Failed'",
                new Object[]{task}, rs -> rs.next() ? rs.getLong(1) : 0L));
        // With the view gone, terminating and cleaning again succeeds.
        DB.execute(ROUTE, "/*dialect*/drop view v_hold");
        ShardingTerminateServiceHelper.dropShardingProcessTable(terminate(task));
        assertEquals(Arrays.asList(MAIN, ENTRY), tables(ROUTE, "t_demo_bill"));
    }

    @Test
    void moveIndexStoppedDropsMovingAndPkTempTablesOnEveryRouteAndKeepsThePkTables() {
        long cfg = enabled();
        archive(cfg, "shardarchive", 1, "demo", "archive", false, 202601);
        DB.execute(DBRoute.base, "insert into t_cbs_shard_fastindex (fconfigid, fentitynumber, ffastindex) values (?, ?, 't_demo_bill.fbillno')",
                new Object[]{cfg, ENTITY});
        long task = insertTask(cfg, "moveindex");
        ShardTaskRuntime.get().setTaskPaused(true, MAIN);
        // The paused move-index task stops with status key 6, its moving and $pktp tables still on
        // both routes.
        assertEquals("6", dispatch(task).getTaskstatus().getKey());
        ShardTaskRuntime.get().setTaskPaused(false, MAIN);
        assertTrue(exists(ROUTE, MAIN + "$m202603") && exists(ROUTE, MAIN + "$pktp") && exists(ARCHIVE, MAIN + "$pktp"));
        ShardingTerminateServiceHelper.dropMoveIndexProcessTable(terminate(task));
        for (DBRoute r : new DBRoute[]{ROUTE, ARCHIVE}) {
            assertFalse(tables(r, "t_demo_bill$").stream().anyMatch(t -> t.contains("$m") || t.endsWith("$pktp")), r.getRouteKey());
        }
        // The $pk tables stay: 11 March rows on demo, and 15 January rows on archive, where the
        // first plan moved that month.
        assertEquals(11, pkRows(ROUTE, 202603));
        assertEquals(15, pkRows(ARCHIVE, 202601));
    }

    @Test
    void archiveStoppedDropsWhatItCreatedOnTheTargetAndKeepsTheSource() {
        long cfg = enabled();
        long task = archive(cfg, "shardarchive", 1, "demo", "archive", true, 202601, 202602);
        assertEquals("6", status(task));
        // The paused archive had already created entry shards, $pk and the prototype on the
        // target.
        assertTrue(exists(ARCHIVE, ENTRY + "$202602") && exists(ARCHIVE, MAIN + "$pk") && exists(ARCHIVE, MAIN + "$_"));
        ShardingTerminateServiceHelper.dropArchiveMoveProcessTable(terminate(task));
        // Nothing of the entity is left on archive, while the source keeps its 15 January bills,
        // 28 February entries and 14 February $pk rows.
        assertEquals(Arrays.asList(), tables(ARCHIVE, "t_demo_bill"));
        assertEquals(15, count(ROUTE, MAIN + "$202601"));
        assertEquals(28, count(ROUTE, ENTRY + "$202602"));
        assertEquals(14, pkRows(ROUTE, 202602));
    }

    @Test
    void archiveStoppedBesideAnEarlierArchiveKeepsTheTargetRoutesPkAndPrototypes() {
        long cfg = enabled();
        archive(cfg, "shardarchive", 1, "demo", "archive", false, 202601);
        // A stale entry shard of another layout on the target makes the second archive fail after its header shard was copied.
        DB.execute(ARCHIVE, "/*dialect*/create table t_demo_bill_entry$202602 (fentryid bigint primary key)");
        long task = archive(cfg, "shardarchive", 2, "demo", "archive", false, 202602);
        // The second plan stops at status key 3 after copying the 14 February bills and their $pk
        // rows.
        assertEquals("3", status(task));
        assertEquals(14, count(ARCHIVE, MAIN + "$202602"));
        assertEquals(14, pkRows(ARCHIVE, 202602));
        ShardingTerminateServiceHelper.dropArchiveMoveProcessTable(terminate(task));
        // Only what the first archive made survives on the target, the stale entry table included
        // in what goes; the second plan's $pk rows are removed, the first's 15 stay, and the
        // source still holds February.
        assertEquals(Arrays.asList("t_demo_bill$202601", "t_demo_bill$_", "t_demo_bill$pk", ENTRY + "$202601", ENTRY + "$_"), tables(ARCHIVE, "t_demo_bill"));
        assertEquals(0, pkRows(ARCHIVE, 202602));
        assertEquals(15, pkRows(ARCHIVE, 202601));
        assertEquals(14, count(ROUTE, MAIN + "$202602"));
    }

    @Test
    void unarchiveStoppedDropsTheShardsCopiedBackAndKeepsTheArchivedOnes() {
        long cfg = enabled();
        archive(cfg, "shardarchive", 1, "demo", "archive", false, 202601);
        long task = archive(cfg, "shardunarchive", 2, "archive", "demo", true, 202601);
        assertEquals("6", status(task));
        // The paused unarchive had already copied January back to demo.
        assertTrue(exists(ROUTE, MAIN + "$202601"));
        ShardingTerminateServiceHelper.dropUnArchiveMoveProcessTable(terminate(task));
        // The copies on demo are dropped; the archive keeps 15 bills, 30 entries, their $pk rows
        // and the prototypes.
        assertFalse(exists(ROUTE, MAIN + "$202601") || exists(ROUTE, ENTRY + "$202601"));
        assertEquals(15, count(ARCHIVE, MAIN + "$202601"));
        assertEquals(30, count(ARCHIVE, ENTRY + "$202601"));
        assertEquals(15, pkRows(ARCHIVE, 202601));
        assertTrue(exists(ARCHIVE, MAIN + "$pk") && exists(ARCHIVE, MAIN + "$_"));
    }
}
