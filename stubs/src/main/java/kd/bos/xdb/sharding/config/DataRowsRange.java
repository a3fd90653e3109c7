// Stand-in for the XDB PK-table range setting: the number of partitions of a PK table (0 = none).
package kd.bos.xdb.sharding.config;

public class DataRowsRange {
    private final int partitions;

    public DataRowsRange(int partitions) {
        this.partitions = partitions;
    }

    public int getPartitions() {
        return partitions;
    }
}
