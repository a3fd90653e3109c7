package kd.bos.xdb.repository;

import kd.bos.xdb.enums.ShardFastIndexStatusEnum;
import kd.bos.xdb.repository.impl.ShardFastIndexConfigRepositoryImpl;

public interface ShardFastIndexConfigRepository {

    /**
     * Every call returns the same shared ShardFastIndexConfigRepositoryImpl instance.
     */
    static ShardFastIndexConfigRepository get() {
        return ShardFastIndexConfigRepositoryImpl.instance;
    }

    int setFastIndexConfigStatus(long fastIndexConfigId, ShardFastIndexStatusEnum from, ShardFastIndexStatusEnum to);

    /**
     * Stores the rw mark on the fast-index config while it has the given status.
     */
    int setFastIndexConfigRWMark(long fastIndexConfigId, String rwMark, ShardFastIndexStatusEnum status);
}
