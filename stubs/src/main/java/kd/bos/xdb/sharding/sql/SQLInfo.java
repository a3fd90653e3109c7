// Stand-in for the XDB routed SQL info: whether the statement went to a shard table, which one, and on which route.
package kd.bos.xdb.sharding.sql;

public class SQLInfo {
    private final boolean shardingSQL;
    private final String shardingTable;
    private final String dbRoute;

    public SQLInfo(boolean shardingSQL, String shardingTable, String dbRoute) {
        this.shardingSQL = shardingSQL;
        this.shardingTable = shardingTable;
        this.dbRoute = dbRoute;
    }

    public boolean isShardingSQL() {
        return shardingSQL;
    }

    /** The physical table the statement runs on. */
    public String getShardingTable() {
        return shardingTable;
    }

    public String getDbRoute() {
        return dbRoute;
    }
}
