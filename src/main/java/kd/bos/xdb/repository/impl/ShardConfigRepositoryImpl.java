/*
 * Reads and updates the shard config rows of t_cbs_shard_config. COLUMNS and read fix one column
 * order for both loads. Status and rw-mark changes apply only while fconfigstatus holds the
 * expected value, and they return the rows changed. setConfigParameter overwrites fstrategyparams
 * whatever the status.
 */
package kd.bos.xdb.repository.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.repository.ShardConfigRepository;

public class ShardConfigRepositoryImpl implements ShardConfigRepository {

    /**
     * Stateless singleton, returned by ShardConfigRepository.get().
     */
    public static final ShardConfigRepositoryImpl instance = new ShardConfigRepositoryImpl();

    /**
     * Starts and ends with a space and carries the from clause, so callers write "select" +
     * COLUMNS followed by a where or order by clause without extra spacing.
     */
    private static final String COLUMNS = " fid,fentitynumber,fstrategy,fstrategyparams,fshardingfields,fconfigstatus,frwmark from t_cbs_shard_config ";

    private static ShardConfigEntity read(ResultSet rs) throws SQLException {
        ShardConfigEntity entity = new ShardConfigEntity();
        entity.setId(rs.getLong(1));
        entity.setEntitynumber(rs.getString(2));
        entity.setStrategy(rs.getString(3));
        entity.setStrategyparams(rs.getString(4));
        entity.setShardingfields(rs.getString(5));
        // The stored status text is turned back into the enum through ShardConfigStatusEnum.from.
        entity.setConfigstatus(ShardConfigStatusEnum.from(rs.getString(6)));
        entity.setRwmark(rs.getString(7));
        return entity;
    }

    @Override
    public List<ShardConfigEntity> loadConfigList() {
        // Gives every config of every entity by ascending fid; a table with no rows gives an empty
        // list.
        return RepositorySql.list("select" + COLUMNS + "order by fid", ShardConfigRepositoryImpl::read);
    }

    /**
     * The newest config row of the entity.
     */
    @Override
    public ShardConfigEntity loadConfig(String entityNumber) {
        return RepositorySql.first("select top 1" + COLUMNS + "where fentitynumber = ? order by fid desc",
                ShardConfigRepositoryImpl::read, entityNumber);
    }

    @Override
    public int setConfigstatus(long configId, ShardConfigStatusEnum from, ShardConfigStatusEnum to) {
        // Returns 1 only while the row still has status from. Otherwise it returns 0 and changes
        // nothing, which lets a caller see that another run moved the config first.
        return RepositorySql.update("update t_cbs_shard_config set fconfigstatus = ? where fid = ? and fconfigstatus = ?",
                to.getKey(), configId, from.getKey());
    }

    @Override
    public int setConfigRWmark(long configId, String rwMark, ShardConfigStatusEnum status) {
        return RepositorySql.update("update t_cbs_shard_config set frwmark = ? where fid = ? and fconfigstatus = ?",
                rwMark, configId, status.getKey());
    }

    @Override
    public int setConfigParameter(long configId, String strategyParams) {
        // No status guard here; the result counts the rows whose fid matches, and it is 0 when
        // none does.
        return RepositorySql.update("update t_cbs_shard_config set fstrategyparams = ? where fid = ?", strategyParams, configId);
    }
}
