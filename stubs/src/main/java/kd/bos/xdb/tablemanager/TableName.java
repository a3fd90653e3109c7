// Stand-in for the xdb table name helper: parses a physical name (t, t$<i>, t$_, t$m<i>, t$m_1, t$pk, ...) and derives the related names.
package kd.bos.xdb.tablemanager;

/**
 * Names are lower case. The original name is the part before the first '$'. A name without a
 * numeric shard suffix counts as the prototype (index -1).
 */
public class TableName {

    private final String original;
    private long shardingIndex = -1;
    private long movingIndex = -1;

    private TableName(String table) {
        String t = table.toLowerCase();
        int p = t.indexOf('$');
        original = p < 0 ? t : t.substring(0, p);
        String suffix = p < 0 ? "" : t.substring(p + 1);
        if (suffix.matches("\\d+")) {
            shardingIndex = Long.parseLong(suffix);
        } else if (suffix.matches("m\\d+")) {
            movingIndex = Long.parseLong(suffix.substring(1));
        }
    }

    public static TableName of(String table) {
        return new TableName(table);
    }

    public String getOriginalName() {
        return original;
    }

    public long getShardingIndex() {
        return shardingIndex;
    }

    public long getMovingIndex() {
        return movingIndex;
    }

    public boolean isPrototypeTable() {
        return shardingIndex < 0;
    }

    public String getShardingTable(long shardingIndex) {
        return shardingIndex < 0 ? getPrototypeTable() : original + "$" + shardingIndex;
    }

    public String getMovingTable(long movingIndex) {
        return original + "$m" + (movingIndex < 0 ? "_1" : String.valueOf(movingIndex));
    }

    public String getPrototypeTable() {
        return original + "$_";
    }

    public String getOriginalsnapTable() {
        return original + "$os";
    }

    public String getMapTable() {
        return original + "$map";
    }

    public String getPKTable() {
        return original + "$pk";
    }

    public String getPKTempTable() {
        return original + "$pktp";
    }

    public String getRTTable() {
        return original + "$rt";
    }
}
