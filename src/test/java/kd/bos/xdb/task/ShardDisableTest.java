package kd.bos.xdb.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.ShardTestSupport;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.repository.ShardTaskRepository;

/**
 * Restore (SHARDDISABLE) of the example's bill after the SHARDENABLE job sharded it by month
 * (shards 202601..202603 of header and entry).
 */
public class ShardDisableTest extends ShardTestSupport {

    long config;
    String main;
    String entry;

    @BeforeEach
    void setUp() throws Exception {
        reset();
        createBills(40);
        // An entry of a March bill with the lowest key: it lands in the last shard, below the keys already moved.
        DB.execute(ROUTE, "insert into " + ENTRY + " values (1, 1040, 7)");
        main = digest(MAIN);
        entry = digest(ENTRY);
        config = insertConfig("DateMonthStrategy", "index_pk=true", "fbizdate", "0");
        assertEquals(ShardTaskStatusEnum.SUCCESS, dispatch(insertTask(config, "shardenable")).getTaskstatus());
        assertEquals("[t_demo_bill$202601, t_demo_bill$202602, t_demo_bill$202603]", tables(ROUTE, "t_demo_bill$2").toString());
    }

    @AfterEach
    void clearSettings() {
        System.clearProperty("xdb.task.disable.oldmethod");
        System.clearProperty("xdb.task.disable.quick");
    }

    ShardTaskEntity disable() {
        return dispatch(insertTask(config, "sharddisable"));
    }

    /** Row count and a digest of every row of a table. */
    static String digest(String table) {
        return DB.query(ROUTE, "/*dialect*/select count(*) || ':' || md5(string_agg(t::text, ',' order by t::text)) from \"" + table + "\" t",
                rs -> rs.next() ? rs.getString(1) : null);
    }

    static String q(String sql, Object... p) {
        return DB.query(DBRoute.base, sql, p, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** Every row back once in the original tables; of the sharding only the enable's backups are left. */
    void assertRestored(ShardTaskEntity t) {
        assertEquals(ShardTaskStatusEnum.SUCCESS, t.getTaskstatus());
        assertEquals("0", configStatus(config));
        assertEquals(main, digest(MAIN));
        assertEquals(entry, digest(ENTRY));
        assertEquals("[t_demo_bill, t_demo_bill$bak, t_demo_bill_entry, t_demo_bill_entry$bak]", tables(ROUTE, "t_demo").toString());
        assertEquals("[]", tables(ARCHIVE, "t_demo").toString());
        assertEquals("121:121", q("select ftotalrecord || ':' || fmovingrecord from t_cbs_shard_task where fid = ?", t.getId()));
    }

    String progress(long task) {
        return q("select string_agg(fshardtable || '@' || coalesce(foriginal_route, '-') || ':' || fstatus, ',' order by fshardtable) from t_cbs_shard_progress where ftaskid = ?", task);
    }

    @Test
    void restoresEveryRowOnceAndDropsTheShardingTables() {
        ShardTaskEntity t = disable();
        assertRestored(t);
        assertEquals("t_demo_bill$202601@demo:2,t_demo_bill$202602@demo:2,t_demo_bill$202603@demo:2,t_demo_bill_entry$202601@demo:2,"
                + "t_demo_bill_entry$202602@demo:2,t_demo_bill_entry$202603@demo:2", progress(t.getId()));
    }

    /** The old service moves each original table's shards in turn (one progress row per table), each shard from its first key. */
    @Test
    void oldMethodWhenForcedAndNoArchiveRoutes() {
        System.setProperty("xdb.task.disable.oldmethod", "true");
        ShardTaskEntity t = disable();
        assertRestored(t);
        assertEquals("t_demo_bill@-:2,t_demo_bill_entry@-:2", progress(t.getId()));
    }

    /** With a shard on an archive route the adaptive service runs even when the old one is forced; it brings the rows home. */
    @Test
    void archivedShardComesBackAndArchiveTablesAndPlanGo() {
        long plan = Long.parseLong(q("insert into t_cbs_shard_archi (fconfigid, fentitynumber, fversion, fstatus) values (?, ?, 1, '0') returning fid", config, ENTITY));
        DB.execute(DBRoute.base, "insert into t_cbs_shard_archi_route (fversion, farchiconfigid, fentitynumber, findex, foriginaltable, fshardtable,"
                + " foriginal_route, ftarget_route, fstatus) values (1, ?, ?, 202601, ?, ?, 'demo', 'archive', '0')", new Object[]{plan, ENTITY, MAIN, MAIN + "$202601"});
        assertEquals(ShardTaskStatusEnum.SUCCESS, dispatch(insertTask(config, "shardarchive")).getTaskstatus());
        assertEquals("[t_demo_bill$202601, t_demo_bill$_, t_demo_bill$pk, t_demo_bill_entry$202601, t_demo_bill_entry$_]", tables(ARCHIVE, "t_demo").toString());
        System.setProperty("xdb.task.disable.oldmethod", "true");
        ShardTaskEntity t = disable();
        assertRestored(t);
        assertEquals("t_demo_bill$202601@archive:2", progress(t.getId()).split(",")[0]);
        assertEquals("0", q("select count(*) from t_cbs_shard_archi where fentitynumber = ?", ENTITY));
    }

    /** Quick mode only drops: no rows move and no original table is made. */
    @Test
    void quickModeDropsShardTablesWithoutMovingRows() {
        System.setProperty("xdb.task.disable.quick", "true");
        ShardTaskEntity t = disable();
        assertEquals(ShardTaskStatusEnum.SUCCESS, t.getTaskstatus());
        assertEquals("0", configStatus(config));
        assertEquals("[t_demo_bill$bak, t_demo_bill_entry$bak]", tables(ROUTE, "t_demo").toString());
        assertNull(progress(t.getId()));
    }

    /** A shard table with other columns fails the task before any row moves; fixed, the same task resumes and restores. */
    @Test
    void shardTableWithOtherColumnsFailsBeforeMovingAndResumes() {
        DB.execute(ROUTE, "/*dialect*/alter table \"t_demo_bill_entry$202602\" add column fextra int");
        ShardTaskEntity t = disable();
        assertEquals(ShardTaskStatusEnum.FAILED, t.getTaskstatus());
        assertEquals("1", q("select count(*) from t_cbs_shard_oplog where ftaskid = ? and fmessage like ?", t.getId(),
                "%checkAllShardTableColumn: columns of t_demo_bill_entry$202602 %fextra=integer%"));
        assertEquals("0", q("select fmovingrecord from t_cbs_shard_task where fid = ?", t.getId()));
        assertFalse(exists(ROUTE, ENTRY) || exists(ROUTE, MAIN));

        DB.execute(ROUTE, "/*dialect*/alter table \"t_demo_bill_entry$202602\" drop column fextra");
        ShardTaskRepository.get().setTaskContinue(t.getId());
        assertRestored(dispatch(t.getId()));
    }
}
