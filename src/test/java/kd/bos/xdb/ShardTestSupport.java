package kd.bos.xdb;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.example.ShardTaskExample;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.ShardTaskDispatcher;

/**
 * What the tests share: fresh databases (main and archive) with the module's schema, the example's
 * bill entity (header t_demo_bill, entry t_demo_bill_entry on route "demo"), config and task rows
 * written as the host writes them, and the dispatcher.
 */
public abstract class ShardTestSupport {
    public static final String ENTITY = "demo_bill";
    public static final String MAIN = "t_demo_bill";
    public static final String ENTRY = "t_demo_bill_entry";
    public static final DBRoute ROUTE = DBRoute.of("demo");
    public static final DBRoute ARCHIVE = DBRoute.of("archive");

    /** Empties both databases, applies the schema and registers the example's entity file. */
    public static void reset() throws Exception {
        for (DBRoute r : new DBRoute[]{DBRoute.base, ARCHIVE}) {
            DB.execute(r, "/*dialect*/drop schema public cascade; create schema public");
        }
        ShardTaskExample.applySchema();
        ORMConfiguration.registerEntityFile("example/demo_bill.properties");
        ORM.clearEntityTypeCache();
        XDBConfig.getShardingConfigProvider().reload(ENTITY);
        ShardTaskRuntime.get().setTaskPaused(false, MAIN);
        ShardTaskRuntime.get().setTaskInterruptedCurrentNode(false, MAIN);
    }

    /** The example's bill tables with {@code bills} headers dated every second day from 2026-01-03, two entries each. */
    public static void createBills(int bills) {
        DB.execute(ROUTE, "/*dialect*/create table " + MAIN + " (fid bigint primary key, fbillno varchar(50), fbizdate timestamp, famount decimal(19,2));"
                + "create table " + ENTRY + " (fentryid bigint primary key, fid bigint not null, fqty decimal(19,2))");
        DB.execute(ROUTE, "/*dialect*/insert into " + MAIN + " select 1000 + i, 'BILL-' || i, timestamp '2026-01-01' + (i * 2) * interval '1 day', i * 10"
                + " from generate_series(1, " + bills + ") i");
        DB.execute(ROUTE, "/*dialect*/insert into " + ENTRY + " select 100000 + i * 10 + j, 1000 + i, j from generate_series(1, " + bills + ") i, generate_series(1, 2) j");
    }

    public static long insertConfig(String strategy, String params, String fields, String status) {
        return DB.query(DBRoute.base, "insert into t_cbs_shard_config (fentitynumber, fstrategy, fstrategyparams, fshardingfields, fconfigstatus)"
                + " values (?, ?, ?, ?, ?) returning fid", new Object[]{ENTITY, strategy, params, fields, status}, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    public static long insertTask(long configId, String taskType) {
        return DB.query(DBRoute.base, "insert into t_cbs_shard_task (fentitynumber, fconfigid, ftasktype) values (?, ?, ?) returning fid",
                new Object[]{ENTITY, configId, taskType}, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /** Runs the dispatcher once, as the host's scheduler does, and returns the task as it ended. */
    public static ShardTaskEntity dispatch(long taskId) {
        new ShardTaskDispatcher().dispatch();
        return ShardTaskRepository.get().loadTask(taskId);
    }

    public static long count(DBRoute route, String table) {
        return DB.query(route, "/*dialect*/select count(*) from \"" + table + "\"", rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    public static boolean exists(DBRoute route, String table) {
        return DB.exitsTable(route, table);
    }

    /** The tables of the route whose name starts with the prefix, sorted. */
    public static List<String> tables(DBRoute route, String prefix) {
        return DB.query(route, "select table_name from information_schema.tables where table_schema = current_schema() and table_name like ? order by 1",
                new Object[]{prefix + "%"}, rs -> {
                    List<String> l = new ArrayList<>();
                    while (rs.next()) {
                        l.add(rs.getString(1));
                    }
                    return l;
                });
    }

    public static String configStatus(long configId) {
        return DB.query(DBRoute.base, "select fconfigstatus from t_cbs_shard_config where fid = ?", new Object[]{configId},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
