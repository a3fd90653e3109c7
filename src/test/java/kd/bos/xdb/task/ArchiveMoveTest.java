package kd.bos.xdb.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.ShardTestSupport;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.service.archivemove.ShardingArchiveMoveSrvice;

/**
 * Archive and unarchive of shard tables between route "demo" (database of the entity) and route
 * "archive" (second database), with the rows a host writes for them.
 */
public class ArchiveMoveTest extends ShardTestSupport {

    long config;
    String[] before = new String[4];

    /** The bill sharded by PKModStrategy mod=4 over its pk: 1025 bills (2050 entries) per index, more than a page. */
    @BeforeEach
    void setUp() throws Exception {
        reset();
        createBills(4100);
        config = insertConfig("PKModStrategy", "mod=4\nindex_pk=true", "fid", "0");
        assertEquals(ShardTaskStatusEnum.SUCCESS, dispatch(insertTask(config, "shardenable")).getTaskstatus());
        for (int i = 0; i < 4; i++) {
            before[i] = rows(ROUTE, i);
        }
    }

    /** Host rows of an archive plan at a version: the plan, one route row per index sent to "archive". */
    long plan(long version, long... indexes) {
        long plan = q("insert into t_cbs_shard_archi (fconfigid, fentitynumber, fversion, fstatus) values (?, ?, ?, '0') returning fid", config, ENTITY, version);
        routes(version, plan, "demo", "archive", indexes);
        return plan;
    }

    void routes(long version, long archiConfigId, String from, String to, long... indexes) {
        for (long i : indexes) {
            DB.execute(DBRoute.base, "insert into t_cbs_shard_archi_route (fversion, farchiconfigid, fentitynumber, findex, foriginaltable, fshardtable,"
                    + " foriginal_route, ftarget_route, fstatus) values (?, ?, ?, ?, ?, ?, ?, ?, '0')", new Object[]{version, archiConfigId, ENTITY, i, MAIN, MAIN + "$" + i, from, to});
        }
    }

    /** Host rows of an unarchive: route rows archive -> demo under an id of its own, which the task's ftaskid carries. */
    ShardTaskEntity unarchive(long id, long... indexes) {
        routes(0, id, "archive", "demo", indexes);
        long task = insertTask(config, "shardunarchive");
        DB.execute(DBRoute.base, "update t_cbs_shard_task set ftaskid = ? where fid = ?", new Object[]{id, task});
        return dispatch(task);
    }

    static long q(String sql, Object... p) {
        return DB.query(DBRoute.base, sql, p, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    static String s(DBRoute r, String sql) {
        return DB.query(r, "/*dialect*/" + sql, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** Digest of the rows of shard index i, header and entry. */
    static String rows(DBRoute r, int i) {
        String d = "";
        for (String t : new String[]{MAIN, ENTRY}) {
            d += count(r, t + "$" + i) + ":" + s(r, "select md5(string_agg(t::text, ',' order by t::text)) from \"" + t + "$" + i + "\" t") + " ";
        }
        return d;
    }

    static String rt() {
        return exists(ROUTE, MAIN + "$rt") ? s(ROUTE, "select string_agg(findex || ':' || froute, ',' order by findex) from \"t_demo_bill$rt\"") : null;
    }

    static String pkIndexes(DBRoute r) {
        return s(r, "select string_agg(findex || ':' || n, ',' order by findex) from (select findex, count(*) n from \"t_demo_bill$pk\" group by findex) p");
    }

    void assertArchived(String archiveTables, String rt, int... archived) {
        assertEquals(archiveTables, new TreeSet<>(tables(ARCHIVE, "t_demo")).toString());
        for (int i = 0; i < 4; i++) {
            boolean a = false;
            for (int x : archived) {
                a |= x == i;
            }
            assertEquals(before[i], rows(a ? ARCHIVE : ROUTE, i));
            assertFalse(exists(a ? ROUTE : ARCHIVE, MAIN + "$" + i) || exists(a ? ROUTE : ARCHIVE, ENTRY + "$" + i));
        }
        assertEquals(rt, rt());
        assertEquals("2", configStatus(config));
    }

    @Test
    void archiveMovesThePlansIndexesAtItsVersionOnly() {
        routes(1, 99, "demo", "archive", 0);
        long plan = plan(2, 1, 3);
        ShardTaskEntity t = dispatch(insertTask(config, "shardarchive"));
        assertEquals(ShardTaskStatusEnum.SUCCESS, t.getTaskstatus());
        assertArchived("[t_demo_bill$1, t_demo_bill$3, t_demo_bill$_, t_demo_bill$pk, t_demo_bill_entry$1, t_demo_bill_entry$3, t_demo_bill_entry$_]",
                "1:archive,3:archive", 1, 3);
        assertEquals("1:1025,3:1025", pkIndexes(ARCHIVE));
        assertEquals("0:1025,2:1025", pkIndexes(ROUTE));
        assertEquals(1, q("select count(*) from t_cbs_shard_archi_kanban where fentitynumber = ? and fconfigid = ? and farchiid = ?", ENTITY, config, plan));
        // Config back to ENABLE and plan to CONFIGURABLE, both with the crossmove rw mark.
        assertEquals(1, q("select count(*) from t_cbs_shard_archi a join t_cbs_shard_config c on c.fid = a.fconfigid"
                + " where a.fid = ? and a.fstatus = '0' and a.frwmark = c.frwmark and c.frwmark like 'crossmove#%'", plan));
        // The engine loads the config again (archive branch of the loader) and sees the archive route.
        assertEquals("[archive]", XDBConfig.getShardingConfigProvider().getConfigByEntity(ENTITY).getOptions().getIndexRoute().getAllArchiveRoutes().toString());
    }

    @Test
    void unarchiveBringsBackOnlyItsOwnRoutesAndDropsTheArchiveTablesWithTheLastOne() {
        plan(1, 1, 3);
        assertEquals(ShardTaskStatusEnum.SUCCESS, dispatch(insertTask(config, "shardarchive")).getTaskstatus());
        // Index 3 is still archived: the archive route keeps its prototypes and PK rows.
        assertEquals(ShardTaskStatusEnum.SUCCESS, unarchive(7000000001L, 1).getTaskstatus());
        assertArchived("[t_demo_bill$3, t_demo_bill$_, t_demo_bill$pk, t_demo_bill_entry$3, t_demo_bill_entry$_]", "3:archive", 3);
        assertEquals("3:1025", pkIndexes(ARCHIVE));
        assertEquals(ShardTaskStatusEnum.SUCCESS, unarchive(7000000002L, 3).getTaskstatus());
        assertArchived("[]", null);
        assertEquals("0:1025,1:1025,2:1025,3:1025", pkIndexes(ROUTE));
    }

    @Test
    void aPlanWithoutRoutesEndsTheNodeAtOnce() throws Exception {
        routes(1, 99, "demo", "archive", 1);
        plan(2);
        long task = insertTask(config, "shardarchive");
        DB.execute(DBRoute.base, "update t_cbs_shard_task set ftasknode = 'crossmove', ftaskstatus = '1' where fid = ?", new Object[]{task});
        ShardTaskEntity t = ShardTaskRepository.get().loadTask(task);
        new ShardingArchiveMoveSrvice(t, new Configuration(t)).sharding();
        t = ShardTaskRepository.get().loadTask(task);
        assertEquals(ShardTaskStatusEnum.SUCCESS, t.getTaskstatus());
        assertTrue(t.getProgresssign().contains("No changes in sharding table routing"), t.getProgresssign());
        assertEquals(0, q("select count(*) from t_cbs_shard_progress where ftaskid = ?", task));
        assertFalse(exists(ROUTE, "t_demo_bill$rt"));
        assertArchived("[]", null);
    }
}
