// Stand-in for the XDB fast-index column: a field of a table copied into the PK table; equal by table and field.
package kd.bos.xdb.sharding.config;

import java.util.Objects;

public class IndexDefine {
    private final String table;
    private final String field;

    public IndexDefine(String table, String field) {
        this.table = table;
        this.field = field;
    }

    public String getTable() {
        return table;
    }

    public String getField() {
        return field;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IndexDefine && Objects.equals(table, ((IndexDefine) o).table)
                && Objects.equals(field, ((IndexDefine) o).field);
    }

    @Override
    public int hashCode() {
        return Objects.hash(table, field);
    }
}
