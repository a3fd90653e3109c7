/*
 * Pairs the database route with one physical sharding table name; getShardingTableName fills it
 * from routed SQL and sorts the list by the table-name suffix.
 */
package kd.bos.xdb.mservice;

public class ShardingTableResultInfo {
    private String dbRoute; // 路由，标识所属的库
    private String shardingTable; // 分表名

    public ShardingTableResultInfo(String dbRoute, String shardingTable) {
        this.dbRoute = dbRoute;
        this.shardingTable = shardingTable;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getShardingTable() {
        return shardingTable;
    }

    public void setShardingTable(String shardingTable) {
        this.shardingTable = shardingTable;
    }
}
