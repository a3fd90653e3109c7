// Stand-in for the XDB parsed table reference: one logical table named in a statement.
package kd.bos.xdb.sharding.sql.parser;

public class TableInfo {
    private final String table;

    public TableInfo(String table) {
        this.table = table;
    }
}
