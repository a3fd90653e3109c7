/*
 * Holds one progress row. The id, entity number and progress text come from TaskEntityAbst, and
 * this class adds the shard table, shard index, its row total and the two routes of the move.
 */
package kd.bos.xdb.entity;

/**
 * One row of t_cbs_shard_progress: the move of one shard index (or one table) of a task.
 */
public class ShardProgressEntity extends TaskEntityAbst {

    private String shardTable;
    private long shardIndex;
    /**
     * A row count kept as long, zero until set.
     */
    private long shardTotalRecord;
    /**
     * Route keys held as plain text; the bean does not check them.
     */
    private String originalRoute;
    private String targetRoute;

    public String getShardTable() {
        return shardTable;
    }

    public void setShardTable(String shardTable) {
        this.shardTable = shardTable;
    }

    public long getShardIndex() {
        return shardIndex;
    }

    public void setShardIndex(long shardIndex) {
        this.shardIndex = shardIndex;
    }

    public long getShardTotalRecord() {
        return shardTotalRecord;
    }

    public void setShardTotalRecord(long shardTotalRecord) {
        this.shardTotalRecord = shardTotalRecord;
    }

    public String getOriginalRoute() {
        return originalRoute;
    }

    public void setOriginalRoute(String originalRoute) {
        this.originalRoute = originalRoute;
    }

    public String getTargetRoute() {
        return targetRoute;
    }

    public void setTargetRoute(String targetRoute) {
        this.targetRoute = targetRoute;
    }
}
