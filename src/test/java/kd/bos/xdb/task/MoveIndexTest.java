package kd.bos.xdb.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.ShardTestSupport;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.enums.ShardTaskStatusEnum;

/**
 * Fast-index move (MOVEINDEX) of the bill sharded by month with index_pk=true: the PK table is
 * rebuilt with the fast-index columns from the rows of the shard tables.
 */
public class MoveIndexTest extends ShardTestSupport {

    static final String PK = MAIN + "$pk";
    long config;

    @BeforeEach
    void setUp() throws Exception {
        reset();
        createBills(40);
        config = insertConfig("DateMonthStrategy", "index_pk=true", "fbizdate", "0");
        assertEquals(ShardTaskStatusEnum.SUCCESS, dispatch(insertTask(config, "shardenable")).getTaskstatus());
    }

    /** Host's part: a fast-index row, then a MOVEINDEX task through the dispatcher; returns the task's status. */
    ShardTaskStatusEnum move(String fastIndex, String last) {
        DB.execute(DBRoute.base, "insert into t_cbs_shard_fastindex (fconfigid, fentitynumber, ffastindex, flastfastindex) values (?, ?, ?, ?)",
                new Object[]{config, ENTITY, fastIndex, last});
        return dispatch(insertTask(config, "moveindex")).getTaskstatus();
    }

    static String s(DBRoute r, String sql) {
        return DB.query(r, sql, rs -> rs.next() ? rs.getString(1) : null);
    }

    static String columns() {
        return s(ROUTE, "select string_agg(column_name, ',' order by ordinal_position) from information_schema.columns where table_name = '" + PK + "'");
    }

    /** Columns and a digest of the PK table's rows. */
    static String pkTable() {
        return columns() + " " + s(ROUTE, "/*dialect*/select md5(string_agg(t::text, ',' order by t::text)) from \"" + PK + "\" t");
    }

    /** A shard of more than one page (1000 keys) and two fast-index fields; the reloaded config keeps the PK table. */
    @Test
    void moveIndexRebuildsPkTable() {
        DB.execute(ROUTE, "/*dialect*/insert into \"" + MAIN + "$202601\" select 5000 + i, 'X-' || i, timestamp '2026-01-20', i from generate_series(1, 1000) i");
        assertEquals(ShardTaskStatusEnum.SUCCESS, move("t_demo_bill.fbillno,t_demo_bill.famount", null));

        assertEquals("fpk,findex,fbillno,famount 1040", columns() + " " + count(ROUTE, PK));
        String shards = "select fid, fbillno, famount, to_char(fbizdate, 'YYYYMM')::bigint ix from \"" + MAIN + "$202601\" union all select fid, fbillno, famount, 202602 from \""
                + MAIN + "$202602\" union all select fid, fbillno, famount, 202603 from \"" + MAIN + "$202603\"";
        assertEquals("1040", s(ROUTE, "/*dialect*/select count(*) from \"" + PK + "\" p join (" + shards
                + ") s on s.fid = p.fpk and s.ix = p.findex and s.fbillno = p.fbillno and s.famount = p.famount"));
        assertEquals(Arrays.asList(MAIN + "$pk"), tables(ROUTE, MAIN + "$p"));
        assertEquals(Collections.emptyList(), tables(ROUTE, MAIN + "$m"));
        assertTrue(XDBConfig.getShardingConfigProvider().getConfigByEntity(ENTITY).isIndexPK());
        assertEquals("indices=t_demo_bill.fbillno,t_demo_bill.famount\n 2 indexmove",
                s(DBRoute.base, "select fstrategyparams || ' ' || fconfigstatus || ' ' || split_part(frwmark, '#', 1) from t_cbs_shard_config"));
        assertEquals("0 indexmove", s(DBRoute.base, "select fstatus || ' ' || split_part(frwmark, '#', 1) from t_cbs_shard_fastindex"));
    }

    /** Refused (same columns as the last fast index): nothing is moved, the task still ends SUCCESS. */
    @Test
    void refusedFastIndexLeavesPkTable() {
        String before = pkTable();
        assertEquals(ShardTaskStatusEnum.SUCCESS, move("T_DEMO_BILL.FBILLNO", "t_demo_bill.fbillno"));
        assertEquals(before, pkTable());
        assertEquals("index_pk=true 2", s(DBRoute.base, "select fstrategyparams || ' ' || fconfigstatus from t_cbs_shard_config"));
    }

    /** A failing move (no such column) renames nothing; config and fast index stay in their moving statuses. */
    @Test
    void failedMoveLeavesPkTable() {
        String before = pkTable();
        assertEquals(ShardTaskStatusEnum.FAILED, move("t_demo_bill.fnosuch", null));
        assertEquals(before, pkTable());
        assertEquals("4", configStatus(config));
        assertEquals("1", s(DBRoute.base, "select fstatus from t_cbs_shard_fastindex"));
    }

    /** The fast-index text compares as a set of table.field, in any order and case. */
    @Test
    void validateFastIndexConfigurable() {
        assertFalse(XDBManagerUtil.validateFastIndexConfigurable("t_a.f1, T_A.F2", "t_a.f2,t_a.f1"));
        assertFalse(XDBManagerUtil.validateFastIndexConfigurable("", null));
        assertTrue(XDBManagerUtil.validateFastIndexConfigurable("t_a.f1", null));
        assertTrue(XDBManagerUtil.validateFastIndexConfigurable("", "t_a.f1"));
    }
}
