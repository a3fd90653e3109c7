package kd.bos.xdb.example;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.ShardTaskDispatcher;

/**
 * Does the host's part once: applies the schema, loads an entity definition file, writes the
 * entity's shard config row (when it has none), a moveindex task's fast-index row and a task row of
 * the given type, calls the dispatcher, and prints the task's final status and node.
 * <p>
 * Arguments: entity-file task-type, then options: strategy, params and fields of a new config row,
 * fastindex of a moveindex task, taskid of the task row (an unarchive's route rows carry it), e.g.
 * {@code example/demo_bill.properties shardenable strategy=DateMonthStrategy params=index_pk=true fields=fbizdate}.
 */
public class ShardTaskExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || ShardTaskTypeEnum.from(args[1]) == null) {
            System.err.println("usage: ShardTaskExample entity-file task-type [strategy=..] [params=..] [fields=..] [fastindex=..] [taskid=..]");
            System.exit(2);
        }
        Map<String, String> opts = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            opts.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        applySchema();
        ORMConfiguration.registerEntityFile(args[0]);
        Properties entityFile = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            entityFile.load(in);
        }
        String entity = entityFile.getProperty("number");
        long configId = writeConfig(entity, opts.getOrDefault("strategy", "DateMonthStrategy"), opts.getOrDefault("params", ""),
                opts.getOrDefault("fields", "fbizdate"));
        if (ShardTaskTypeEnum.MOVEINDEX.getKey().equals(args[1])) {
            // The new fast index, with the last one it replaces.
            DB.execute(DBRoute.base, "insert into t_cbs_shard_fastindex (fconfigid, fentitynumber, ffastindex, flastfastindex)"
                            + " values (?, ?, ?, (select ffastindex from t_cbs_shard_fastindex where fentitynumber = ? order by fid desc limit 1))",
                    new Object[]{configId, entity, opts.get("fastindex"), entity});
        }
        long taskId = DB.query(DBRoute.base, "insert into t_cbs_shard_task (fentitynumber, fconfigid, ftasktype, ftaskid) values (?, ?, ?, ?) returning fid",
                new Object[]{entity, configId, args[1], Long.parseLong(opts.getOrDefault("taskid", "0"))}, rs -> rs.next() ? rs.getLong(1) : 0L);
        new ShardTaskDispatcher().dispatch();
        ShardTaskEntity task = ShardTaskRepository.get().loadTask(taskId);
        System.out.println("task " + taskId + " " + task.getTasktype().getKey() + ": status " + task.getTaskstatus().getValue()
                + ", node " + task.getTasknode().getKey());
        System.exit(0);
    }

    /** Applies the module's schema on route base (every statement is "if not exists"). */
    public static void applySchema() throws Exception {
        try (InputStream in = ShardTaskExample.class.getResourceAsStream("/kd/bos/xdb/t_cbs_shard.sql")) {
            StringBuilder sql = new StringBuilder();
            char[] buf = new char[4096];
            Reader r = new InputStreamReader(in, StandardCharsets.UTF_8);
            for (int n; (n = r.read(buf)) > 0; ) {
                sql.append(buf, 0, n);
            }
            DB.execute(DBRoute.base, "/*dialect*/" + sql);
        }
    }

    /** Writes the entity's config row, disabled, unless it has one; returns the row's id. */
    private static long writeConfig(String entity, String strategy, String params, String fields) {
        Long id = DB.query(DBRoute.base, "select fid from t_cbs_shard_config where fentitynumber = ?", new Object[]{entity},
                rs -> rs.next() ? rs.getLong(1) : null);
        if (id != null) {
            return id;
        }
        return DB.query(DBRoute.base, "insert into t_cbs_shard_config (fentitynumber, fstrategy, fstrategyparams, fshardingfields, fconfigstatus)"
                        + " values (?, ?, ?, ?, '0') returning fid",
                new Object[]{entity, strategy, params.replace(";", "\n"), fields}, rs -> rs.next() ? rs.getLong(1) : 0L);
    }
}
