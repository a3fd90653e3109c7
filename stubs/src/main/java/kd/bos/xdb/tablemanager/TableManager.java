// Stand-in for the xdb table manager: lists and creates the shard, moving, PK and route tables of a logical table on PostgreSQL.
package kd.bos.xdb.tablemanager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.meta.MetaFactory;
import kd.bos.xdb.tablemanager.tableversion.TableVersionUpdator;

/**
 * Works on the route of the current ext context unless a route is passed. Names follow
 * {@link TableName}. The cache holds column definitions read from the catalog, per route and table.
 */
public class TableManager {

    private static final TableManager INSTANCE = new TableManager();

    private final TableVersionUpdator versionUpdator = new TableVersionUpdator();
    private final Map<String, List<String[]>> columnCache = new ConcurrentHashMap<>();

    public static TableManager get() {
        return INSTANCE;
    }

    private static String current() {
        return ExtContext.get().getDBRoute();
    }

    private static void execute(String routeKey, String sql) {
        DB.execute(DBRoute.of(routeKey), sql);
    }

    /** Existing shard tables t$<i> on the current route and on every archive route, by index. */
    public String[] getShardingTable(String logicalTable) throws SQLException {
        Set<String> routes = new LinkedHashSet<>();
        routes.add(current().toLowerCase());
        ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(logicalTable);
        if (config != null) {
            for (String route : config.getOptions().getIndexRoute().getAllArchiveRoutes()) {
                routes.add(route.toLowerCase());
            }
        }
        String prefix = TableName.of(logicalTable).getOriginalName() + "$";
        Map<Long, String> tables = new TreeMap<>();
        for (String route : routes) {
            for (String t : listTables(route, prefix)) {
                tables.put(TableName.of(t).getShardingIndex(), t);
            }
        }
        return tables.values().toArray(new String[0]);
    }

    /** Existing moving tables main$m<i> on the current route. */
    public String[] getMovingTable(String mainTable) throws SQLException {
        return listTables(current(), TableName.of(mainTable).getOriginalName() + "$m").toArray(new String[0]);
    }

    private static List<String> listTables(String routeKey, String prefix) {
        return DB.query(DBRoute.of(routeKey), "select lower(table_name) from information_schema.tables"
                + " where table_schema = current_schema() and position(? in lower(table_name)) = 1", new Object[] { prefix }, rs -> {
                    List<String> list = new ArrayList<>();
                    while (rs.next()) {
                        String t = rs.getString(1);
                        if (t.substring(prefix.length()).matches("\\d+")) {
                            list.add(t);
                        }
                    }
                    return list;
                });
    }

    public boolean existTable(String table) throws SQLException {
        return DB.exitsTable(DBRoute.of(current()), table);
    }

    public void removeCahce(String table) {
        columnCache.keySet().removeIf(k -> k.endsWith("|" + table.toLowerCase()));
    }

    public void clearCahce(String logicalTable) {
        String original = TableName.of(logicalTable).getOriginalName();
        columnCache.keySet().removeIf(k -> TableName.of(k.substring(k.indexOf('|') + 1)).getOriginalName().equals(original));
    }

    public void createMovingTable(String movingTable, long shardingIndex, PkTypeEnum pkType) throws SQLException {
        MetaFactory.getMeta().createPKTable(current(), pkType, movingTable);
    }

    public void createShardingTable(String shardingTable, long shardIndex) {
        createTableLike(shardingTable, TableName.of(shardingTable).getPrototypeTable());
    }

    /** Recreates a table from its snapshot t$os, or from its prototype t$_ when there is no snapshot. */
    public void createOriginalTable(String table, boolean snapshotTableExists) {
        TableName tn = TableName.of(table);
        createTableLike(table, snapshotTableExists ? tn.getOriginalsnapTable() : tn.getPrototypeTable());
    }

    public void createTableLike(String table, String like) {
        execute(current(), "create table if not exists " + table + " (like " + like + " including all)");
    }

    public void createRTTable(String rtTable) throws SQLException {
        execute(current(), "create table if not exists " + rtTable + " (findex bigint, froute varchar(100))");
    }

    public void createPKTable(String route, String pkTable, PkTypeEnum pkType, DataRowsRange range, IndexDefine[] indexDefines) throws SQLException {
        createPKTempTable(route, pkTable, pkType, range, indexDefines);
    }

    /**
     * Columns fpk (key), findex and one per index field, typed like that field in its table (or in
     * the table's prototype) on the current route, varchar when not found. With partitions and a
     * long key the table is hash-partitioned on fpk into children <table>_p<i>.
     */
    public void createPKTempTable(String route, String table, PkTypeEnum pkType, DataRowsRange range, IndexDefine[] defs) {
        StringBuilder sql = new StringBuilder("create table if not exists ").append(table).append(" (fpk ")
                .append(pkType == PkTypeEnum.pk_string ? "varchar(100)" : "bigint").append(" primary key, findex bigint");
        if (defs != null) {
            for (IndexDefine def : defs) {
                String type = columnType(def.getTable(), def.getField());
                if (type == null) {
                    type = columnType(TableName.of(def.getTable()).getPrototypeTable(), def.getField());
                }
                sql.append(", ").append(def.getField()).append(' ').append(type == null ? "varchar" : type);
            }
        }
        sql.append(')');
        int partitions = range == null || pkType != PkTypeEnum.pk_long ? 0 : range.getPartitions();
        if (partitions > 0) {
            sql.append(" partition by hash (fpk)");
        }
        execute(route, sql.toString());
        for (int i = 0; i < partitions; i++) {
            execute(route, "create table if not exists " + table + "_p" + i + " partition of " + table
                    + " for values with (modulus " + partitions + ", remainder " + i + ")");
        }
    }

    private String columnType(String table, String field) {
        for (String[] column : columns(current(), table)) {
            if (column[0].equalsIgnoreCase(field)) {
                return column[1];
            }
        }
        return null;
    }

    /** Name and SQL type of each column, in order; empty when the table does not exist. */
    private List<String[]> columns(String routeKey, String table) {
        String key = routeKey.toLowerCase() + "|" + table.toLowerCase();
        List<String[]> columns = columnCache.get(key);
        if (columns == null) {
            columns = DB.query(DBRoute.of(routeKey), "select column_name, data_type, character_maximum_length, numeric_precision, numeric_scale"
                    + " from information_schema.columns where table_schema = current_schema() and lower(table_name) = lower(?) order by ordinal_position",
                    new Object[] { table }, rs -> {
                        List<String[]> list = new ArrayList<>();
                        while (rs.next()) {
                            list.add(new String[] { rs.getString(1), sqlType(rs) });
                        }
                        return list;
                    });
            if (!columns.isEmpty()) {
                columnCache.put(key, columns);
            }
        }
        return columns;
    }

    private static String sqlType(ResultSet rs) throws SQLException {
        String type = rs.getString(2);
        if (rs.getObject(3) != null) {
            return type + "(" + rs.getInt(3) + ")";
        }
        return "numeric".equals(type) && rs.getObject(4) != null ? "numeric(" + rs.getInt(4) + "," + rs.getInt(5) + ")" : type;
    }

    /** Creates toTable on toRoute (if missing) with the columns and primary key of fromTable on fromRoute. */
    public void createCrossTable(String fromRoute, String fromTable, String toRoute, String toTable) throws SQLException {
        StringBuilder sql = new StringBuilder();
        for (String[] column : columns(fromRoute, fromTable)) {
            sql.append(sql.length() == 0 ? "" : ", ").append('"').append(column[0]).append("\" ").append(column[1]);
        }
        List<String> pk = DB.query(DBRoute.of(fromRoute), "select k.column_name from information_schema.table_constraints c"
                + " join information_schema.key_column_usage k on k.constraint_name = c.constraint_name and k.table_schema = c.table_schema"
                + " where c.constraint_type = 'PRIMARY KEY' and c.table_schema = current_schema() and lower(c.table_name) = lower(?)"
                + " order by k.ordinal_position", new Object[] { fromTable }, rs -> {
                    List<String> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add('"' + rs.getString(1) + '"');
                    }
                    return list;
                });
        if (!pk.isEmpty()) {
            sql.append(", primary key (").append(String.join(", ", pk)).append(')');
        }
        execute(toRoute, "create table if not exists " + toTable + " (" + sql + ")");
    }

    public TableVersionUpdator getTableVersionUpdator() {
        return versionUpdator;
    }
}
