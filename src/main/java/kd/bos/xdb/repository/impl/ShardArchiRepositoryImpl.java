/*
 * Loads and updates the archive plan rows of t_cbs_shard_archi. Both loads share SELECT and read,
 * so they fill the same three fields and differ only in their filter. The status and rw-mark
 * writes only apply while fstatus equals the given status. They return the rows changed, so 0
 * means the plan was in another status or does not exist.
 */
package kd.bos.xdb.repository.impl;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.xdb.entity.ShardArchiEntity;
import kd.bos.xdb.enums.ShardArchiStatusEnum;
import kd.bos.xdb.repository.ShardArchiRepository;

public class ShardArchiRepositoryImpl implements ShardArchiRepository {

    /**
     * Stateless singleton, returned by ShardArchiRepository.get().
     */
    public static final ShardArchiRepositoryImpl instance = new ShardArchiRepositoryImpl();

    /**
     * Ends in "where " so each caller appends its own filter. Top 1 with descending fid keeps only
     * the highest-id plan.
     */
    private static final String SELECT = "select top 1 fid,fconfigid,fversion from t_cbs_shard_archi where ";

    /**
     * Column positions follow SELECT: 1 fid, 2 fconfigid, 3 fversion. Reordering SELECT means
     * changing these indexes too.
     */
    private static ShardArchiEntity read(ResultSet rs) throws SQLException {
        ShardArchiEntity entity = new ShardArchiEntity();
        entity.setId(rs.getLong(1));
        entity.setConfigId(rs.getLong(2));
        entity.setVersion(rs.getLong(3));
        return entity;
    }

    @Override
    public ShardArchiEntity loadShardArchi(String entityNumber) {
        return RepositorySql.first(SELECT + "fentitynumber = ? order by fid desc", ShardArchiRepositoryImpl::read, entityNumber);
    }

    @Override
    public ShardArchiEntity loadShardArchi(long configId) {
        return RepositorySql.first(SELECT + "fconfigid = ? order by fid desc", ShardArchiRepositoryImpl::read, configId);
    }

    @Override
    public int setShardArchiStatus(long archiId, ShardArchiStatusEnum from, ShardArchiStatusEnum to) {
        // Compare-and-set on fstatus: when two callers move the same plan from the same status,
        // one gets 1 and the other 0, so only one goes on.
        return RepositorySql.update("update t_cbs_shard_archi set fstatus = ? where fid = ? and fstatus = ?",
                to.getKey(), archiId, from.getKey());
    }

    @Override
    public int setShardArchiRWMark(long archiId, String rwMark, ShardArchiStatusEnum status) {
        return RepositorySql.update("update t_cbs_shard_archi set frwmark = ? where fid = ? and fstatus = ?",
                rwMark, archiId, status.getKey());
    }

    @Override
    public void clearArchi(String entityNumber) {
        // The route rows are deleted first, then the plans, as two separate statements keyed by
        // the entity number.
        RepositorySql.update("delete from t_cbs_shard_archi_route where fentitynumber = ?", entityNumber);
        RepositorySql.update("delete from t_cbs_shard_archi where fentitynumber = ?", entityNumber);
    }
}
