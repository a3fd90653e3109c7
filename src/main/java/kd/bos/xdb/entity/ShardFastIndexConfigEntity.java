package kd.bos.xdb.entity;

/**
 * One row of t_cbs_shard_fastindex: a fast-index change of an entity.
 */
public class ShardFastIndexConfigEntity {

    private long id;
    private long configId;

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
}
