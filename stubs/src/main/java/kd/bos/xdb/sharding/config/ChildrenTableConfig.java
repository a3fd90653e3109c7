// Stand-in for the XDB child table config: entry, group, lang, BOTP, link or privacy table joined to its parent.
package kd.bos.xdb.sharding.config;

public class ChildrenTableConfig extends ShardingConfig {
    private final ShardingConfig parent;
    private final String joinField;
    private final String parentField;
    private volatile String kind = "entry";

    ChildrenTableConfig(String name, String table, String joinField, String parentField, ShardingConfig parent) {
        super(parent.getEntitynumber(), name, table, parent.getShardingStrategy(), parent.getShardingFields(),
                parent.getOptions().copy());
        this.parent = parent;
        this.joinField = joinField;
        this.parentField = parentField;
        root().getChildren().add(this);
    }

    @Override
    MainTableConfig root() {
        return parent.root();
    }

    @Override
    public int getLevel() {
        return parent.getLevel() + 1;
    }

    public ShardingConfig getParent() {
        return parent;
    }

    /** The child's column that holds the parent's key. */
    public String getJoinField() {
        return joinField;
    }

    public String getParentField() {
        return parentField;
    }

    public boolean isEntryTableConfig() {
        return "entry".equals(kind);
    }

    public boolean isGroupTableConfig() {
        return "group".equals(kind);
    }

    public void setGroupTableConfig() {
        kind = "group";
    }

    public void setLangTableConfig() {
        kind = "lang";
    }

    public boolean isPrivacyTableConfig() {
        return "privacy".equals(kind);
    }

    public boolean isTcTableConfig() {
        return "tc".equals(kind);
    }

    public boolean isWbTableConfig() {
        return "wb".equals(kind);
    }

    public void setPrivacyTableConfig() {
        kind = "privacy";
    }

    public void setTcTableConfig() {
        kind = "tc";
    }

    public void setWbTableConfig() {
        kind = "wb";
    }

    public void setLkTableConfig() {
        kind = "lk";
    }
}
