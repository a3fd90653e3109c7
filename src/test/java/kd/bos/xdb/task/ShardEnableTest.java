package kd.bos.xdb.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.id.ID;
import kd.bos.xdb.ShardTestSupport;
import kd.bos.xdb.entity.ShardConfigStrategyFactory;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

/**
 * Enabling sharding (SHARDENABLE) through the dispatcher: lock, analysis (both branches), data
 * move with entries and PK table, unlock.
 */
public class ShardEnableTest extends ShardTestSupport {

    @BeforeEach
    void setUp() throws Exception {
        reset();
    }

    static List<String> strings(DBRoute r, String sql, Object... p) {
        return DB.query(r, sql, p, rs -> {
            List<String> l = new ArrayList<>();
            while (rs.next()) {
                l.add(rs.getString(1));
            }
            return l;
        });
    }

    static long n(String sql) {
        return DB.query(ROUTE, "/*dialect*/" + sql, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    /**
     * Every header sits in the shard t$i where i is the strategy's index of its sharding value,
     * its two entries in the entry shard of the same index, (with index_pk) one PK row names i;
     * the counts add up to {@code headers}, and no moving table is left.
     */
    static void assertRouted(String strategy, String params, String field, int headers) {
        AbstractShardingStrategy s = (AbstractShardingStrategy) ShardConfigStrategyFactory.create(strategy, params.replace(";", "\n"));
        boolean pk = params.contains("index_pk=true");
        long total = 0;
        List<String> entryShards = new ArrayList<>();
        for (String t : tables(ROUTE, MAIN + "$")) {
            if (!t.matches(".*\\$\\d+")) {
                continue;
            }
            long i = Long.parseLong(t.substring(t.indexOf('$') + 1));
            List<Object[]> rows = DB.query(ROUTE, "/*dialect*/select " + field + " from \"" + t + "\"", rs -> {
                List<Object[]> l = new ArrayList<>();
                while (rs.next()) {
                    l.add(new Object[]{rs.getObject(1)});
                }
                return l;
            });
            for (Object[] v : rows) {
                assertEquals(i, s.shardingIndex(new FilterType[]{FilterType.eq}, v)[0], t + " holds " + v[0]);
            }
            String e = ENTRY + "$" + i;
            entryShards.add(e);
            assertEquals(2L * rows.size(), n("select count(*) from \"" + e + "\" e join \"" + t + "\" h on h.fid = e.fid"), e);
            assertEquals(2L * rows.size(), count(ROUTE, e), e);
            if (pk) {
                assertEquals(rows.size(), n("select count(*) from \"" + MAIN + "$pk\" p join \"" + t + "\" h on h.fid = p.fpk and p.findex = " + i), t);
            }
            total += rows.size();
        }
        assertEquals(headers, total);
        List<String> all = tables(ROUTE, ENTRY + "$");
        all.removeIf(x -> !x.matches(".*\\$\\d+"));
        assertEquals(entryShards, all);
        if (pk) {
            assertEquals(headers, count(ROUTE, MAIN + "$pk"));
        }
        assertEquals(Collections.emptyList(), tables(ROUTE, MAIN + "$m"));
        assertEquals(Collections.emptyList(), tables(ROUTE, ENTRY + "$m"));
    }

    static List<String> oplog(long task) {
        return strings(DBRoute.base, "select ftype from t_cbs_shard_oplog where ftaskid = ? order by fid", task);
    }

    /** The example's job: 40 bills over three months by month with index_pk, backup on. */
    @Test
    void enableByMonthThroughTheDispatcher() {
        createBills(40);
        long config = insertConfig("DateMonthStrategy", "index_pk=true", "fbizdate", "0");
        long task = insertTask(config, "shardenable");
        ShardTaskEntity t = dispatch(task);
        assertEquals(ShardTaskStatusEnum.SUCCESS, t.getTaskstatus());
        assertEquals(ShardTaskNodeEnum.CLUSTERTBUNLOCK, t.getTasknode());
        assertEquals(Arrays.asList(MAIN + "$202601", MAIN + "$202602", MAIN + "$202603"), tables(ROUTE, MAIN + "$2"));
        assertRouted("DateMonthStrategy", "index_pk=true", "fbizdate", 40);
        assertFalse(exists(ROUTE, MAIN));
        assertEquals(40, count(ROUTE, MAIN + "$bak"));
        assertEquals(80, count(ROUTE, ENTRY + "$bak"));
        assertEquals("2", configStatus(config));
        assertFalse(strings(DBRoute.base, "select frwmark from t_cbs_shard_config where fid = ? and frwmark <> ''", config).isEmpty());
        // The node walk: one line per node, in chain order.
        assertEquals(Arrays.asList("SHARDENABLE#CLUSTERTBLOCK", "SHARDENABLE#SLICEANALYSIS", "SHARDENABLE#DATAMOVE", "SHARDENABLE#CLUSTERTBUNLOCK"), oplog(task));
        DLock lock = DLock.create("xdb/" + ENTITY);
        assertTrue(lock.tryLock(), "onHandOver released the entity lock");
        lock.unlock();
    }

    /** The AnalysisReaderRunner branch over more than one slice (10000 keys) and page (1000 keys), with the PK table. */
    @Test
    void keySlicesRouteEveryRowByMod() {
        createBills(10500);
        long task = insertTask(insertConfig("PKModStrategy", "mod=4\nindex_pk=true", "fid", "0"), "shardenable");
        assertEquals(ShardTaskStatusEnum.SUCCESS, dispatch(task).getTaskstatus());
        // Adjacent slices share their boundary key: [1001, 11001), [11001, end).
        assertEquals(Arrays.asList("1001:11001:2", "11001:null:2"), strings(DBRoute.base,
                "select fheadpk || ':' || coalesce(ftailpk, 'null') || ':' || fstatus from t_cbs_shard_split_task where ftaskid = ? order by fnum", task));
        assertRouted("PKModStrategy", "mod=4;index_pk=true", "fid", 10500);
        assertEquals(Arrays.asList("0", "1", "2", "3"), strings(ROUTE, "select distinct findex::text from \"" + MAIN + "$pk\" order by 1"));
    }

    /** The ID-sequence branch: ids made by ID.genLongId() over five days give one slice per day. */
    @Test
    void idSequenceSplitsByDay() {
        createBills(0);
        long day = 86400000L << 22;
        for (int i = 0; i < 30; i++) {
            long fid = ID.genLongId() - (i % 5) * day;
            DB.execute(ROUTE, "insert into " + MAIN + " values (?, ?, ?, ?)", new Object[]{fid, "B" + i, new java.util.Date(), i});
            DB.execute(ROUTE, "insert into " + ENTRY + " values (?, ?, 1), (?, ?, 2)", new Object[]{i * 10 + 1, fid, i * 10 + 2, fid});
        }
        String params = "pattern=yyyyMMdd;id_sequence=true";
        long task = insertTask(insertConfig("IDSequenceStrategy", params.replace(";", "\n"), "fid", "0"), "shardenable");
        assertEquals(ShardTaskStatusEnum.SUCCESS, dispatch(task).getTaskstatus());
        List<String> days = strings(DBRoute.base, "select fremark from t_cbs_shard_split_task where ftaskid = ? and fstatus = '2' order by fnum", task);
        assertEquals(5, days.size());
        assertEquals(days.get(0), new java.text.SimpleDateFormat("yyyyMMdd").format(ID.getCreateTime(ID.genLongId() - 4 * day)));
        assertRouted("IDSequenceStrategy", params, "fid", 30);
        assertEquals(5, tables(ROUTE, MAIN + "$20").size());
    }

    /** Empty tables end SUCCESS without shard rows; a task whose entity lock is held waits for the next dispatch. */
    @Test
    void emptyTablesAndTheEntityLock() {
        createBills(0);
        long task = insertTask(insertConfig("DateMonthStrategy", "index_pk=true", "fbizdate", "0"), "shardenable");
        DLock held = DLock.create("xdb/" + ENTITY);
        assertTrue(held.tryLock());
        assertEquals(ShardTaskStatusEnum.UNEXECUTED, dispatch(task).getTaskstatus());
        held.unlock();
        assertEquals(ShardTaskStatusEnum.SUCCESS, dispatch(task).getTaskstatus());
        assertEquals(Collections.emptyList(), tables(ROUTE, MAIN + "$0"));
        assertEquals(Collections.emptyList(), tables(ROUTE, MAIN + "$2"));
        assertEquals(4, oplog(task).size());
    }

    /** Only the stored node and the ones after it run: a task stored at unlock only unlocks. */
    @Test
    void theWalkStartsAtTheStoredNode() {
        createBills(4);
        long config = insertConfig("DateMonthStrategy", "index_pk=true", "fbizdate", "0");
        long task = insertTask(config, "shardenable");
        DB.execute(DBRoute.base, "update t_cbs_shard_task set ftasknode = 'clustertbunlock' where fid = ?", new Object[]{task});
        assertEquals(ShardTaskStatusEnum.SUCCESS, dispatch(task).getTaskstatus());
        assertEquals(Collections.singletonList("SHARDENABLE#CLUSTERTBUNLOCK"), oplog(task));
        assertEquals(4, count(ROUTE, MAIN));
        assertEquals(Collections.emptyList(), tables(ROUTE, MAIN + "$2"));
        assertEquals("0", configStatus(config));
    }

    /** A failure while the last node marks the task successful fails the task and logs that failure's own cause. */
    @Test
    void failureOnTheLastNodeIsLoggedWithItsCause() {
        createBills(4);
        long task = insertTask(insertConfig("DateMonthStrategy", "index_pk=true", "fbizdate", "0"), "shardenable");
        DB.execute(DBRoute.base, "/*dialect*/alter table t_cbs_shard_task add constraint ck_no_success check (ftaskstatus <> '2')");
        assertEquals(ShardTaskStatusEnum.FAILED, dispatch(task).getTaskstatus());
        assertTrue(strings(DBRoute.base, "select fmessage from t_cbs_shard_oplog where ftaskid = ? and ftype = 'TASKSWITCHERROR'", task)
                .get(0).contains("ck_no_success"));
    }

    /** A failing analysis marks the task FAILED at its node and its slices FAILED, logs the cause, keeps the rows and frees the lock. */
    @Test
    void failureIsMarked() {
        createBills(40);
        long config = insertConfig("DateMonthStrategy", "index_pk=true", "fnodate", "0");
        long task = insertTask(config, "shardenable");
        ShardTaskEntity t = dispatch(task);
        assertEquals(ShardTaskStatusEnum.FAILED, t.getTaskstatus());
        assertEquals(ShardTaskNodeEnum.SLICEANALYSIS, t.getTasknode());
        assertEquals(Collections.singletonList("3"), strings(DBRoute.base, "select distinct fstatus from t_cbs_shard_split_task where ftaskid = ?", task));
        assertEquals("1", configStatus(config));
        assertTrue(strings(DBRoute.base, "select fmessage from t_cbs_shard_oplog where ftaskid = ? and ftype = 'SHARDENABLE#SLICEANALYSIS'", task)
                .get(0).contains("column o.fnodate does not exist"));
        assertEquals(40, count(ROUTE, MAIN));
        assertEquals(80, count(ROUTE, ENTRY));
        assertEquals(Collections.emptyList(), tables(ROUTE, MAIN + "$2"));
        DLock lock = DLock.create("xdb/" + ENTITY);
        assertTrue(lock.tryLock());
        lock.unlock();
    }
}
