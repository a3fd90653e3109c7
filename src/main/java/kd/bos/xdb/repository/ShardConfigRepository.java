package kd.bos.xdb.repository;

import java.util.List;

import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.repository.impl.ShardConfigRepositoryImpl;

public interface ShardConfigRepository {

    /**
     * Every call returns the same shared ShardConfigRepositoryImpl instance.
     */
    static ShardConfigRepository get() {
        return ShardConfigRepositoryImpl.instance;
    }

    List<ShardConfigEntity> loadConfigList();

    /**
     * The entity's config, null when it has none.
     */
    ShardConfigEntity loadConfig(String entityNumber);

    /**
     * Moves the config from status from to status to. Returns the rows changed.
     */
    int setConfigstatus(long configId, ShardConfigStatusEnum from, ShardConfigStatusEnum to);

    /**
     * Stores the rw mark on the config while it has the given status. Returns the rows changed.
     */
    int setConfigRWmark(long configId, String rwMark, ShardConfigStatusEnum status);

    int setConfigParameter(long configId, String strategyParams);
}
