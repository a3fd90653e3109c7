/*
 * Reads and writes the archive board rows of t_cbs_shard_archi_kanban through RepositorySql, which
 * runs them on route base. The writes drop the row counts that RepositorySql.update returns.
 */
package kd.bos.xdb.repository.impl;

import kd.bos.xdb.entity.ShardArchiKanbanEntity;
import kd.bos.xdb.repository.ShardArchiKanbanRepository;

public class ShardArchiKanbanRepositoryImpl implements ShardArchiKanbanRepository {

    /**
     * Stateless singleton, returned by ShardArchiKanbanRepository.get().
     */
    public static final ShardArchiKanbanRepositoryImpl instance = new ShardArchiKanbanRepositoryImpl();

    @Override
    public ShardArchiKanbanEntity loadShardArchiKanban(String entityNumber) {
        // Only fid is read into the entity. When an entity has several rows, top 1 with descending
        // fid picks the one with the highest id.
        return RepositorySql.first("select top 1 fid from t_cbs_shard_archi_kanban where fentitynumber = ? order by fid desc", rs -> {
            ShardArchiKanbanEntity entity = new ShardArchiKanbanEntity();
            entity.setId(rs.getLong(1));
            return entity;
        }, entityNumber);
    }

    @Override
    public void insertShardArchiKanban(String entityNumber, long configId, long archiId) {
        RepositorySql.update("insert into t_cbs_shard_archi_kanban(fentitynumber, fconfigid, farchiid) values (?,?,?)",
                entityNumber, configId, archiId);
    }

    @Override
    public void updateDate(long kanbanId) {
        // now() runs in the database, so the time comes from the database clock, not this JVM's.
        RepositorySql.update("update t_cbs_shard_archi_kanban set fmodifytime = now() where fid = ?", kanbanId);
    }

    @Override
    public void clearArchiKanban(String entityNumber) {
        // Removes every board row of the entity, whatever its config or plan ids.
        RepositorySql.update("delete from t_cbs_shard_archi_kanban where fentitynumber = ?", entityNumber);
    }
}
