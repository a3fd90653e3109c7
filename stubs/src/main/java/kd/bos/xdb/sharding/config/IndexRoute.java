// Stand-in for the XDB index route: the main table's RT table (findex, froute) on the main route, read when first asked;
// a config reload builds new configs, and with them a new index route.
package kd.bos.xdb.sharding.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.TableName;

public class IndexRoute {
    private final ShardingConfig main;
    private Map<Long, String> routes;

    IndexRoute(ShardingConfig main) {
        this.main = main;
    }

    /** The distinct archive routes of the shard indexes; a new mutable set. */
    public Set<String> getAllArchiveRoutes() {
        return new HashSet<>(routes().values());
    }

    /** The route of the shard table's index, or null. */
    public String getRoute(String shardTable) {
        return routes().get(TableName.of(shardTable).getShardingIndex());
    }

    private synchronized Map<Long, String> routes() {
        if (routes == null) {
            routes = read();
        }
        return routes;
    }

    private Map<Long, String> read() {
        String key = main.getOptions().getDbRouteKey();
        DBRoute route = DBRoute.of(key != null ? key : ExtContext.get().getDBRoute());
        String rt = TableName.of(main.getTable()).getRTTable();
        Map<Long, String> m = new HashMap<>();
        if (!DB.exitsTable(route, rt)) {
            return m;
        }
        return DB.query(route, KSQL.dialect(NoShardingHint.genNoShardingSQL("select findex, froute from " + rt)), rs -> {
            while (rs.next()) {
                m.put(rs.getLong(1), rs.getString(2));
            }
            return m;
        });
    }
}
