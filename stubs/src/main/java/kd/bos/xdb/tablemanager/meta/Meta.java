// Stand-in for the xdb table meta: reads and changes table metadata (primary key, indexes, names) on PostgreSQL.
package kd.bos.xdb.tablemanager.meta;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.tablemanager.PkTypeEnum;

/**
 * Methods without a route key act on the route of the current ext context. Table lookups ignore
 * case.
 */
public class Meta {

    private static String current() {
        return ExtContext.get().getDBRoute();
    }

    public PkInfo queryPkInfo(String table) {
        return queryPkInfo(current(), table);
    }

    /** Never null; the name is null when the table has no primary key. */
    public PkInfo queryPkInfo(String routeKey, String table) {
        return new PkInfo(DB.query(DBRoute.of(routeKey), "select constraint_name from information_schema.table_constraints"
                + " where table_schema = current_schema() and constraint_type = 'PRIMARY KEY' and lower(table_name) = lower(?)",
                new Object[] { table }, rs -> rs.next() ? rs.getString(1) : null));
    }

    public void renameTable(String fromTable, String toTable) {
        renameTable(current(), fromTable, toTable);
    }

    public void renameTable(String routeKey, String fromTable, String toTable) {
        DB.execute(DBRoute.of(routeKey), "alter table " + fromTable + " rename to " + toTable);
    }

    public void renamePK(String routeKey, String table, String oldPkName, String newPkName) {
        DB.execute(DBRoute.of(routeKey), "alter table " + table + " rename constraint \"" + oldPkName + "\" to \"" + newPkName + "\"");
    }

    /** Includes the primary key index. */
    public List<IndexInfo> queryIndexInfos(String table) {
        return DB.query(DBRoute.of(current()), "select indexname from pg_indexes where schemaname = current_schema() and lower(tablename) = lower(?)",
                new Object[] { table }, rs -> {
                    List<IndexInfo> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(new IndexInfo(rs.getString(1)));
                    }
                    return list;
                });
    }

    public void dropIndex(String table, String indexName) {
        DB.execute(DBRoute.of(current()), "drop index if exists \"" + indexName + "\"");
    }

    /** A table with one key column fid (bigint for pk_long, varchar for pk_string). */
    public void createPKTable(String routeKey, PkTypeEnum pkType, String table) {
        DB.execute(DBRoute.of(routeKey), "create table if not exists " + table + " (fid "
                + (pkType == PkTypeEnum.pk_string ? "varchar(100)" : "bigint") + " primary key)");
    }
}
