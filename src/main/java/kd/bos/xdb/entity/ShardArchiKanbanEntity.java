package kd.bos.xdb.entity;

/**
 * One row of t_cbs_shard_archi_kanban: the archive board of an entity.
 */
public class ShardArchiKanbanEntity {

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
