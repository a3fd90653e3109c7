// Stand-in for the platform's DB access: runs SQL on PostgreSQL over JDBC (autocommit) with a small pool per database.
package kd.bos.db;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.sharding.SkipLoadShardingConfigContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ksql.shell.KDResultSetUnwrapper;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.ext.ExtContext;

public class DB {
    private static final String DIALECT = "/*dialect*/";
    /** Leading comments, then "select top N rest". */
    private static final Pattern TOP = Pattern.compile("(?is)^(\\s*(?:/\\*.*?\\*/\\s*)*)select\\s+top\\s+(\\d+)\\s+(.*)$");
    private static final int IDLE_PER_DB = 8;
    private static final Properties SETTINGS = new Properties();
    private static final Map<String, Deque<Connection>> POOLS = new ConcurrentHashMap<>();

    static {
        try (InputStream in = DB.class.getClassLoader().getResourceAsStream("xdb-db.properties")) {
            if (in != null) {
                SETTINGS.load(in);
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static boolean isXDBEnable() {
        return Boolean.parseBoolean(System.getProperty("xdb.enable", "true"));
    }

    /** True when the table has a sharding config; false while XDB is off or configs are being loaded. */
    public static boolean isSharded(String tableName) {
        return isXDBEnable() && !SkipLoadShardingConfigContext.isActive()
                && XDBConfig.getShardingConfigProvider().getConfig(tableName) != null;
    }

    public static DBType getDBType(DBRoute route) {
        // This stub always answers PostgreSQL, whatever the route, whereas the platform returns
        // the database type the route is actually configured for.
        return DBType.PostgreSQL;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(route, sql, params, ps -> {
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(wrap(rs));
            }
        });
    }

    /** Runs the query and keeps all its rows. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            int n = rs.getMetaData().getColumnCount();
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] values = new Object[n];
                for (int i = 0; i < n; i++) {
                    values[i] = rs.getObject(i + 1);
                }
                rows.add(new Row(values));
            }
            return new DataSet(rows);
        });
    }

    /** Runs any statement (several separated by ';' when there are no params); returns the first update count. */
    public static int execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /**
     * Each statement autocommits on a pooled connection and joins no TX scope, unlike the
     * platform's DB, which runs statements inside the thread's transaction.
     */
    public static int execute(DBRoute route, String sql, Object[] params) {
        return run(route, sql, params, ps -> {
            ps.execute();
            return ps.getUpdateCount();
        });
    }

    public static int execute(DBRoute route, SqlBuilder sb) {
        return execute(route, sb.sql, sb.params);
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return query(route, "/*dialect*/select 1 from information_schema.tables where table_schema = current_schema() and lower(table_name) = lower(?)",
                new Object[]{tableName}, ResultSet::next);
    }

    public static boolean exitsTableForManager(DBRoute route, String tableName) {
        return exitsTable(route, tableName);
    }

    public static <T> T __setupExtContextForUsingXdbTableManager(DBRoute route, boolean b, Callable<T> callable) throws Exception {
        return ExtContext.call(route.getRouteKey(), callable);
    }

    public static <T> T __call(boolean b, Callable<T> callable) throws Exception {
        return callable.call();
    }

    /** Platform SQL to PostgreSQL: a dialect prefix is stripped, "select top N" becomes "limit N". */
    static String translate(String sql) {
        if (sql.startsWith(DIALECT)) {
            return sql.substring(DIALECT.length());
        }
        Matcher m = TOP.matcher(sql);
        return m.matches() ? m.group(1) + "select " + m.group(3) + " limit " + m.group(2) : sql;
    }

    static String url(String routeKey) {
        String k = "db.url." + routeKey.toLowerCase();
        String url = System.getProperty(k, SETTINGS.getProperty(k));
        return url != null ? url : System.getProperty("db.url.default", SETTINGS.getProperty("db.url.default"));
    }

    private interface StatementWork<T> {
        T run(PreparedStatement ps) throws SQLException;
    }

    private static <T> T run(DBRoute route, String sql, Object[] params, StatementWork<T> work) {
        String url = url(route.getRouteKey());
        Deque<Connection> pool = POOLS.computeIfAbsent(url, u -> new ConcurrentLinkedDeque<>());
        Connection c = null;
        boolean healthy = false;
        try {
            c = pool.pollFirst();
            if (c == null) {
                c = DriverManager.getConnection(url);
            }
            T result;
            try (PreparedStatement ps = c.prepareStatement(translate(sql))) {
                for (int i = 0; params != null && i < params.length; i++) {
                    Object v = params[i];
                    ps.setObject(i + 1, v != null && v.getClass() == java.util.Date.class ? new Timestamp(((java.util.Date) v).getTime()) : v);
                }
                result = work.run(ps);
            }
            healthy = true;
            return result;
        } catch (SQLException e) {
            throw new KDException(new ErrorCode("bos.sql", "SQL failed on route " + route + ": " + sql), e);
        } finally {
            if (c != null) {
                release(pool, c, healthy);
            }
        }
    }

    /** Keeps a few healthy connections per database, closes the rest. */
    private static void release(Deque<Connection> pool, Connection c, boolean healthy) {
        if (healthy && pool.size() < IDLE_PER_DB) {
            pool.offerFirst(c);
            return;
        }
        try {
            c.close();
        } catch (SQLException e) {
            System.err.println("DB: closing a connection failed: " + e);
        }
    }

    /** The handler's ResultSet, which also answers unwrap(KDResultSetUnwrapper.class). */
    private static ResultSet wrap(ResultSet rs) {
        KDResultSetUnwrapper unwrapper = new KDResultSetUnwrapper(rs);
        return (ResultSet) Proxy.newProxyInstance(DB.class.getClassLoader(), new Class<?>[]{ResultSet.class}, (p, m, args) -> {
            if (args != null && args.length == 1 && args[0] == KDResultSetUnwrapper.class) {
                if (m.getName().equals("unwrap")) {
                    return unwrapper;
                }
                if (m.getName().equals("isWrapperFor")) {
                    return true;
                }
            }
            try {
                return m.invoke(rs, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }
}
