// Stand-in for the platform's ORM: entity types from the entity definition files, and queries routed through the sharding config.
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.context.XDBContext;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingOptions;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.tablemanager.TableName;

/**
 * Resolves entity types from the entity definition files and runs header-table queries, routing
 * each query through the sharding config to one or more shard tables. Only simple fields of the
 * header resolve in this stub. A dotted entry field in selectFields or in a filter throws
 * IllegalArgumentException, whereas the platform ORM also reads entry fields by joining their
 * tables.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public static void clearEntityTypeCache() {
        ORMConfiguration.clearCache();
    }

    /** An entity number, or a sharding config name "number.entry[.entry...]" for an entry type. */
    public IDataEntityType getDataEntityType(String name) {
        String[] parts = name.split("\\.");
        IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(parts[0], null);
        for (int i = 1; i < parts.length; i++) {
            IDataEntityProperty p = dt.getProperties().get(parts[i]);
            if (!(p instanceof ICollectionProperty)) {
                throw new IllegalArgumentException("No entity type " + name);
            }
            dt = ((ICollectionProperty) p).getItemType();
        }
        return dt;
    }

    /**
     * Selects the fields (property names) of the header table. With an enabled sharding config the
     * shard is computed when every sharding field has an "=" filter, else all shard tables are read.
     * The listeners of the thread's XDBContext get the routing before the rows are read.
     */
    public DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters) {
        IDataEntityType dt = getDataEntityType(entityNumber);
        String table = dt.getAlias();
        StringBuilder sql = new StringBuilder("select ");
        for (String f : selectFields.split(",")) {
            sql.append(sql.length() > 7 ? ", " : "").append(column(dt, f.trim()).getAlias());
        }
        sql.append(" from ");
        StringBuilder where = new StringBuilder();
        List<Object> params = new ArrayList<>();
        Map<String, Object> eq = new HashMap<>();
        for (QFilter f : filters) {
            ISimpleProperty p = column(dt, f.getProperty());
            Object v = value(p.getPropertyType(), f.getValue());
            where.append(where.length() == 0 ? " where " : " and ").append(p.getAlias()).append(' ').append(f.getCP()).append(" ?");
            params.add(v);
            if ("=".equals(f.getCP().trim())) {
                eq.put(p.getAlias().toLowerCase(), v);
            }
        }
        List<SQLInfo> infos = new ArrayList<>();
        ShardingConfig cfg = XDBConfig.getShardingConfigProvider().getConfig(table);
        if (cfg == null || !cfg.isEnabled()) {
            infos.add(new SQLInfo(false, table, dt.getDBRouteKey()));
        } else {
            ShardingOptions o = cfg.getOptions();
            String route = o.getDbRouteKey() != null ? o.getDbRouteKey() : dt.getDBRouteKey();
            String[] fields = cfg.getShardingFields();
            Object[] values = new Object[fields.length];
            boolean all = true;
            for (int i = 0; i < fields.length; i++) {
                values[i] = eq.get(fields[i]);
                all &= eq.containsKey(fields[i]);
            }
            String[] tables;
            if (all) {
                FilterType[] types = new FilterType[fields.length];
                Arrays.fill(types, FilterType.eq);
                long[] idx = ((AbstractShardingStrategy) cfg.getShardingStrategy()).shardingIndex(types, values);
                tables = Arrays.stream(idx).mapToObj(i -> TableName.of(table).getShardingTable(i)).toArray(String[]::new);
            } else {
                try {
                    tables = ExtContext.call(route, () -> XDBConfig.getTableManager().getShardingTable(table));
                } catch (Exception e) {
                    throw ExceptionUtil.wrap(e);
                }
            }
            for (String t : tables) {
                String r = o.getIndexRoute().getRoute(t);
                infos.add(new SQLInfo(true, t, r != null ? r : route));
            }
        }
        XDBContext ctx = XDBContext.get();
        if (ctx != null) {
            ctx.fireSharding(new ShardingResult(new StatementInfo(Collections.singletonList(new TableInfo(table))),
                    infos.toArray(new SQLInfo[0])));
        }
        List<Row> rows = new ArrayList<>();
        for (SQLInfo si : infos) {
            DBRoute r = DBRoute.of(si.getDbRoute());
            if (si.isShardingSQL() && !DB.exitsTable(r, si.getShardingTable())) {
                continue;
            }
            try (DataSet ds = DB.queryDataSet(algoKey, r, sql + si.getShardingTable() + where, params.toArray())) {
                ds.forEach(rows::add);
            }
        }
        return new DataSet(rows);
    }

    private static ISimpleProperty column(IDataEntityType dt, String name) {
        IDataEntityProperty p = dt.getProperties().get(name);
        if (!(p instanceof ISimpleProperty)) {
            throw new IllegalArgumentException("No field " + name + " in " + dt.getName());
        }
        return (ISimpleProperty) p;
    }

    /** Text values are turned into the field's type, so they compare with the column. */
    private static Object value(Class<?> type, Object v) {
        if (!(v instanceof String) || type == String.class) {
            return v;
        }
        String s = ((String) v).trim();
        if (type == Date.class) {
            return Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s.replace('T', ' '));
        }
        return type == BigDecimal.class ? new BigDecimal(s) : type == Integer.class ? (Object) Integer.valueOf(s) : Long.valueOf(s);
    }
}
