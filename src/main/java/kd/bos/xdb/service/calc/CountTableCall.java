package kd.bos.xdb.service.calc;

/**
 * Row count of one shard table (or prototype table) of a logical table.
 */
public class CountTableCall {

    private long count;
    private String shardTable;
    private String originalName;

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public String getShardTable() {
        return shardTable;
    }

    public void setShardTable(String shardTable) {
        this.shardTable = shardTable;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }
}
