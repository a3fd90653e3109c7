/*
 * Moves the status and stores the rw mark of fast-index configs in t_cbs_shard_fastindex. Both
 * writes apply only while fstatus equals the given status and return the rows changed.
 */
package kd.bos.xdb.repository.impl;

import kd.bos.xdb.enums.ShardFastIndexStatusEnum;
import kd.bos.xdb.repository.ShardFastIndexConfigRepository;

public class ShardFastIndexConfigRepositoryImpl implements ShardFastIndexConfigRepository {

    /**
     * Stateless singleton, returned by ShardFastIndexConfigRepository.get().
     */
    public static final ShardFastIndexConfigRepositoryImpl instance = new ShardFastIndexConfigRepositoryImpl();

    @Override
    public int setFastIndexConfigStatus(long fastIndexConfigId, ShardFastIndexStatusEnum from, ShardFastIndexStatusEnum to) {
        // 0 means the config was not in status from, so this caller did not make the move.
        return RepositorySql.update("update t_cbs_shard_fastindex set fstatus = ? where fid = ? and fstatus = ?",
                to.getKey(), fastIndexConfigId, from.getKey());
    }

    @Override
    public int setFastIndexConfigRWMark(long fastIndexConfigId, String rwMark, ShardFastIndexStatusEnum status) {
        return RepositorySql.update("update t_cbs_shard_fastindex set frwmark = ? where fid = ? and fstatus = ?",
                rwMark, fastIndexConfigId, status.getKey());
    }
}
