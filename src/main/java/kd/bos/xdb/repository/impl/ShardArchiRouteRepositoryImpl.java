/*
 * Reads rows of t_cbs_shard_archi_route on the base route into ShardArchiRouteEntity objects. Each
 * public load method builds an optional where clause with positional placeholders and hands it,
 * with a matching parameter array, to one private helper. The helper passes the SQL through
 * NoShardingHint, maps the eleven selected columns by position, and wraps any failure with
 * ExceptionUtil. The class keeps no state beyond its static singleton.
 */
package kd.bos.xdb.repository.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.entity.ShardArchiRouteEntity;
import kd.bos.xdb.enums.ShardArchiDetailStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.repository.ShardArchiRouteRepository;

public class ShardArchiRouteRepositoryImpl implements ShardArchiRouteRepository {

    /**
     * Eagerly created singleton returned by ShardArchiRouteRepository.get().
     */
    public static final ShardArchiRouteRepositoryImpl instance = new ShardArchiRouteRepositoryImpl();

    @Override
    public List<ShardArchiRouteEntity> loadShardArchiRouteList() {
        // A null condition adds no where clause, so every route row of every entity is returned;
        // the empty array matches the absence of placeholders.
        return loadShardArchiDetailWithCondition(null, new Object[0]);
    }

    /**
     * The placeholders in condition must line up one for one, in order, with params; an empty
     * result gives an empty list, never null.
     */
    private List<ShardArchiRouteEntity> loadShardArchiDetailWithCondition(String condition, Object[] params) {
        try {
            StringBuilder sql = new StringBuilder();
            sql.append(" select ");
            sql.append(" fid,fversion,farchiconfigid,fentitynumber,findex,foriginaltable,fshardtable, ");
            sql.append(" foriginal_route,ftarget_route,fstatus,farchivefield ");
            sql.append(" from t_cbs_shard_archi_route ");
            if (condition != null) {
                sql.append(" where ").append(condition);
            }
            return DB.query(DBRoute.base, NoShardingHint.genNoShardingSQL(sql.toString()), params, rs -> {
                List<ShardArchiRouteEntity> ret = new ArrayList<>(100);
                while (rs.next()) {
                    ShardArchiRouteEntity archiDetailEntity = new ShardArchiRouteEntity();
                    // Column indexes follow the order of the select list, so adding or reordering
                    // a selected column requires shifting every index below.
                    archiDetailEntity.setId(rs.getLong(1));
                    archiDetailEntity.setVersioin(rs.getLong(2));
                    archiDetailEntity.setArchiConfigId(rs.getLong(3));
                    archiDetailEntity.setEntityNumber(rs.getString(4));
                    archiDetailEntity.setIndex(rs.getLong(5));
                    archiDetailEntity.setOriginalTable(rs.getString(6));
                    archiDetailEntity.setShardTable(rs.getString(7));
                    archiDetailEntity.setOriginalRoute(rs.getString(8));
                    archiDetailEntity.setTargetRoute(rs.getString(9));
                    // The stored status text is turned into ShardArchiDetailStatusEnum through its
                    // from method.
                    archiDetailEntity.setDetailStatusEnum(ShardArchiDetailStatusEnum.from(rs.getString(10)));
                    archiDetailEntity.setArchivefield(rs.getString(11));
                    ret.add(archiDetailEntity);
                }
                return ret;
            });
        } catch (Exception e) {
            // Checked SQL errors and runtime errors alike leave through ExceptionUtil.wrap, so
            // callers see a single exception path.
            throw ExceptionUtil.wrap(e);
        }
    }

    @Override
    public List<ShardArchiRouteEntity> loadShardArchiRouteList(String entityNumber) {
        String condition = " fentitynumber = ? ";
        return loadShardArchiDetailWithCondition(condition, new Object[]{entityNumber});
    }

    @Override
    public List<ShardArchiRouteEntity> loadShardArchiRouteListByVersion(String entityNumber, long version) {
        // Both values must match, so entity number E with version 3 returns only E's routes stored
        // with fversion 3.
        String condition = " fentitynumber = ?  and fversion = ? ";
        return loadShardArchiDetailWithCondition(condition, new Object[]{entityNumber, version});
    }

    @Override
    public List<ShardArchiRouteEntity> loadShardArchiRouteListToUnarchive(String entityNumber, long taskid) {
        // The task id is bound to farchiconfigid, so it only finds rows whose archive config id
        // equals that task id.
        String condition = " fentitynumber = ?  and farchiconfigid = ? ";
        return loadShardArchiDetailWithCondition(condition, new Object[]{entityNumber, taskid});
    }


}
