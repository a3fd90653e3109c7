package kd.bos.xdb.repository;

import kd.bos.xdb.entity.ShardArchiEntity;
import kd.bos.xdb.enums.ShardArchiStatusEnum;
import kd.bos.xdb.repository.impl.ShardArchiRepositoryImpl;

public interface ShardArchiRepository {

    /**
     * Every call returns the same shared ShardArchiRepositoryImpl instance.
     */
    static ShardArchiRepository get() {
        return ShardArchiRepositoryImpl.instance;
    }

    /**
     * The entity's newest archive plan, null when it has none.
     */
    ShardArchiEntity loadShardArchi(String entityNumber);

    /**
     * The newest archive plan of the shard config (fconfigid), null when it has none.
     */
    ShardArchiEntity loadShardArchi(long configId);

    int setShardArchiStatus(long archiId, ShardArchiStatusEnum from, ShardArchiStatusEnum to);

    /**
     * Stores the rw mark on the plan while it has the given status.
     */
    int setShardArchiRWMark(long archiId, String rwMark, ShardArchiStatusEnum status);

    /**
     * Deletes the entity's archive plans and their route rows.
     */
    void clearArchi(String entityNumber);
}
