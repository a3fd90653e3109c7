package kd.bos.xdb.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.xdb.ShardTestSupport;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.repository.ShardTaskRepository;

/**
 * SHARDENABLE_LOG (index_pk=true) on 40 bills. Rows written while the task runs come from a trigger
 * on the operation log: the SQL given for a node runs when that node's line is stored, on the
 * task's thread, so the timing is exact. The trigger also records the config status at each line.
 */
public class ShardEnableLogTest extends ShardTestSupport {

    @BeforeEach
    void setUp() throws Exception {
        reset();
        createBills(40);
        DB.execute(DBRoute.base, "/*dialect*/create table h_hook (ftype varchar(200), fsql text);"
                + "create table h_seen (fid serial, ftype varchar(200), fstatus varchar(10));"
                + "create function h_fire() returns trigger language plpgsql as $$ declare s text; begin"
                + " insert into h_seen (ftype, fstatus) select new.ftype, fconfigstatus from t_cbs_shard_config;"
                + " for s in select fsql from h_hook where ftype = new.ftype loop execute s; end loop; return new; end $$;"
                + "create trigger h_fire after insert on t_cbs_shard_oplog for each row execute function h_fire()");
    }

    static String bill(int id, String date) {
        return "insert into " + MAIN + " values (" + id + ", 'NEW', timestamp '" + date + "', 1);"
                + "insert into " + ENTRY + " values (" + (id * 10 + 1) + ", " + id + ", 1), (" + (id * 10 + 2) + ", " + id + ", 2)";
    }

    static void after(String node, String sql) {
        DB.execute(DBRoute.base, "insert into h_hook values (?, ?)", new Object[]{"SHARDENABLE_LOG#" + node, sql});
    }

    static long q(String sql) {
        return DB.query(ROUTE, "/*dialect*/" + sql, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    long config;

    long task() {
        config = insertConfig("DateMonthStrategy", "index_pk=true", "fbizdate", "0");
        return insertTask(config, "shardenablelog");
    }

    /** Every header sits in the shard of its month with its two entries and its PK row; each moved once. */
    static void assertPlaced(long taskId, int headers) {
        long h = 0;
        for (String t : tables(ROUTE, MAIN + "$2")) {
            String m = t.substring(t.indexOf('$') + 1), s = "\"" + t + "\"";
            long n = q("select count(*) from " + s);
            assertEquals(0, q("select count(*) from " + s + " where to_char(fbizdate, 'YYYYMM') <> '" + m + "'"), t);
            assertEquals(2 * n, q("select count(*) from \"" + ENTRY + "$" + m + "\" e join " + s + " b on b.fid = e.fid"), t);
            assertEquals(n, q("select count(*) from \"" + MAIN + "$pk\" p join " + s + " b on b.fid = p.fpk and p.findex = " + m), t);
            h += n;
        }
        assertEquals(headers, h);
        assertEquals(headers, q("select count(*) from \"" + MAIN + "$pk\""));
        ShardTaskEntity t = ShardTaskRepository.get().loadTask(taskId);
        assertEquals(ShardTaskStatusEnum.SUCCESS, t.getTaskstatus());
        assertEquals(Arrays.asList(headers, headers), Arrays.asList((int) t.getTotalRecord(), (int) t.getMovingRecord()));
        assertEquals(Arrays.asList(), tables(ROUTE, MAIN + "$m"));
        assertEquals(Arrays.asList(), tables(ROUTE, ENTRY + "$m"));
    }

    /** The operation log's types (without the task type) with the config status when each was stored. */
    static List<String> seen() {
        return DB.query(DBRoute.base, "select replace(ftype, 'SHARDENABLE_LOG#', '') || '=' || coalesce(fstatus, '') from h_seen order by fid", rs -> {
            List<String> l = new ArrayList<>();
            while (rs.next()) {
                l.add(rs.getString(1));
            }
            return l;
        });
    }

    /**
     * The job: rows written after the data move are moved by the incremental move (one of them in a
     * month that had no shard yet), rows written after the incremental analysis, even with a lower
     * key, by the final scan; the config walks ENABLING_LOG, ENABLE_LOG, ENABLE.
     */
    @Test
    void enableLogThroughDispatcher() {
        after("DATAMOVE", bill(2001, "2026-02-10") + ";" + bill(2002, "2026-04-02"));
        after("INCRANALYSIS", bill(1500, "2026-03-30"));
        after("INCRMOVE", "insert into h_seen (ftype) select 'pk ' || string_agg(fpk::text, ',' order by fpk) from \"" + MAIN + "$pk\" where fpk > 1040");
        long task = task();
        ShardTaskEntity t = dispatch(task);
        assertEquals(ShardTaskNodeEnum.CLUSTERTBUNLOCK, t.getTasknode());
        assertEquals(Arrays.asList("CLUSTERTBLOCK=7", "SLICEANALYSIS=7", "DATAMOVE=7", "INCRANALYSIS=7", "INCRMOVE=8", "pk 2001,2002=",
                "LOGSTATUSENABLE=8", "FINALANALYSIS=8", "FINALMOVE=2", "CLUSTERTBUNLOCK=2"), seen());
        assertEquals("2", configStatus(config));
        assertPlaced(task, 43);
    }

    /**
     * A pause, set as the host sets it, after the data move stops the incremental analysis, or after
     * the status switch the final scan, with the task PAUSE there and the originals in place; rows
     * written meanwhile are moved once the task is continued.
     */
    @ParameterizedTest
    @CsvSource({"DATAMOVE, INCRANALYSIS", "LOGSTATUSENABLE, FINALANALYSIS"})
    void pausedAfterANodeGoesOnWhenContinued(String node, ShardTaskNodeEnum stop) {
        long task = task();
        // The pause is set when the node's operation-log line is logged, so the log must be on.
        String log = System.clearProperty("xdb.log");
        PrintStream err = System.err;
        System.setErr(new PrintStream(err, true) {
            @Override
            public void println(String s) {
                super.println(s);
                if (s.contains("ShardLogPublish SHARDENABLE_LOG#" + node + ",")) {
                    ShardTaskRepository.get().setTaskPause(task);
                    ShardingManager.get().notifyLimitTaskPaused(true, MAIN);
                    DB.execute(ROUTE, bill(2001, "2026-02-10"));
                }
            }
        });
        ShardTaskEntity t;
        try {
            t = dispatch(task);
        } finally {
            System.setErr(err);
            if (log != null) {
                System.setProperty("xdb.log", log);
            }
        }
        assertEquals(Arrays.asList(ShardTaskStatusEnum.PAUSE, stop), Arrays.asList(t.getTaskstatus(), t.getTasknode()));
        assertTrue(exists(ROUTE, MAIN) && exists(ROUTE, ENTRY));
        DB.execute(ROUTE, bill(2002, "2026-01-10"));
        ShardingManager.get().notifyLimitTaskPaused(false, MAIN);
        assertEquals(1, ShardTaskRepository.get().setTaskContinue(task));
        dispatch(task);
        assertPlaced(task, 42);
    }

    /**
     * An incremental move that fails after the batch's header and PK rows went in (an entry key the
     * shard refuses) leaves the task FAILED; continued, it clears what the failed batch wrote and
     * moves every row exactly once.
     */
    @Test
    void failedIncrementalMoveIsRedoneWithoutDoubles() {
        after("DATAMOVE", bill(2001, "2026-02-10") + ";" + bill(2005, "2026-02-11"));
        after("INCRANALYSIS", "insert into \"" + ENTRY + "$202602\" values (20011, 2001, 9)");
        long task = task();
        ShardTaskEntity t = dispatch(task);
        assertEquals(Arrays.asList(ShardTaskStatusEnum.FAILED, ShardTaskNodeEnum.INCRMOVE), Arrays.asList(t.getTaskstatus(), t.getTasknode()));
        assertEquals(1, q("select count(*) from \"" + MAIN + "$202602\" where fid = 2001"));
        DB.execute(ROUTE, "/*dialect*/delete from \"" + ENTRY + "$202602\" where fentryid = 20011");
        assertEquals(1, ShardTaskRepository.get().setTaskContinue(task));
        dispatch(task);
        assertPlaced(task, 42);
    }
}
