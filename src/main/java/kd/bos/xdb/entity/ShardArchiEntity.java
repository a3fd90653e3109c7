package kd.bos.xdb.entity;

/**
 * One row of t_cbs_shard_archi: an archive plan of an entity.
 */
public class ShardArchiEntity {

    private long id;
    private long configId;
    private long version;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Id of the entity's ShardConfigEntity.
     */
    public long getConfigId() {
        return configId;
    }

    public void setConfigId(long configId) {
        this.configId = configId;
    }

    /**
     * Selects the plan's route rows (fversion).
     */
    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }
}
