package kd.bos.xdb.repository;

import kd.bos.xdb.entity.ShardArchiKanbanEntity;
import kd.bos.xdb.repository.impl.ShardArchiKanbanRepositoryImpl;

public interface ShardArchiKanbanRepository {

    /**
     * Every call returns the same shared ShardArchiKanbanRepositoryImpl instance.
     */
    static ShardArchiKanbanRepository get() {
        return ShardArchiKanbanRepositoryImpl.instance;
    }

    /**
     * The entity's archive board, null when it has none.
     */
    ShardArchiKanbanEntity loadShardArchiKanban(String entityNumber);

    void insertShardArchiKanban(String entityNumber, long configId, long archiId);

    /**
     * Sets the board's date to now.
     */
    void updateDate(long kanbanId);

    void clearArchiKanban(String entityNumber);
}
