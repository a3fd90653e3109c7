/*
 * Gathers one table's runtime sharding settings through setters. The only way to read them back is
 * toString, so the bean serves for printing and logging.
 */
package kd.bos.xdb.entity;

/**
 * The sharding config of one table as this node runs it (ShardingMetadataServiceImpl.getRuntimeConfigEntities).
 */
public class ShardRuntimeConfigEntity {

    private String table;
    private int level;
    private boolean exists;
    private String shardFields;
    private boolean enabled;
    private String joinField;
    private String parentField;
    private String parentTable;

    public void setTable(String table) {
        this.table = table;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public void setShardFields(String shardFields) {
        this.shardFields = shardFields;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setJoinField(String joinField) {
        this.joinField = joinField;
    }

    public void setParentField(String parentField) {
        this.parentField = parentField;
    }

    public void setParentTable(String parentTable) {
        this.parentTable = parentTable;
    }

    @Override
    public String toString() {
        // Prints like t_demo{level=1, exists=true, shardFields=fbizdate, enabled=true,
        // joinField=null, parentField=null, parentTable=null}, where string fields that were never
        // set show as null.
        return table + "{level=" + level + ", exists=" + exists + ", shardFields=" + shardFields + ", enabled=" + enabled
                + ", joinField=" + joinField + ", parentField=" + parentField + ", parentTable=" + parentTable + "}";
    }
}
