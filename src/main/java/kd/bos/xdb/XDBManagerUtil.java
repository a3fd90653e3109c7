package kd.bos.xdb;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.TableName;

/**
 * Helpers of the sharding task module: logging, key type, column checks, config groups and the
 * fast-index text.
 */
public class XDBManagerUtil {

    public static void logInfo(String msg) {
        log("INFO", msg, null);
    }

    public static void logError(String msg, Throwable t) {
        log("ERROR", msg, t);
    }

    /**
     * Prints to stderr unless the system property xdb.log is "false". Never throws.
     */
    private static synchronized void log(String level, String msg, Throwable t) {
        if ("false".equals(System.getProperty("xdb.log"))) {
            return;
        }
        System.err.println(new Timestamp(System.currentTimeMillis()) + " " + level + " [" + Thread.currentThread().getName() + "] " + msg);
        if (t != null) {
            t.printStackTrace();
        }
    }

    public static PkTypeEnum getPkTypeEnum(String entityNumber) {
        return ActionUtil.getPkTypeEnum(entityNumber);
    }

    /**
     * Fails when a shard table's columns (names and types) differ from its prototype's, so no row
     * is moved back with "select *" into a table that cannot take it. Shard tables that are not on
     * the entity's route are skipped, and all of them once the prototype is dropped.
     */
    public static void checkAllShardTableColumn(String tableName, String entityNumber) {
        DBRoute route = DBRoute.of(ORM.create().getDataEntityType(entityNumber).getDBRouteKey());
        TableName tn = TableName.of(tableName);
        Map<String, String> columns = queryColumns(route, tn.getPrototypeTable());
        try {
            for (String shardTable : XDBConfig.getTableManager().getShardingTable(tn.getOriginalName())) {
                Map<String, String> has = queryColumns(route, shardTable);
                if (!has.isEmpty() && !columns.isEmpty() && !has.equals(columns)) {
                    throw ExceptionUtil.wrap("checkAllShardTableColumn: columns of " + shardTable + " " + has + " differ from " + tn.getPrototypeTable() + " " + columns);
                }
            }
        } catch (SQLException e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * Column name to type of a table, empty when the table does not exist.
     */
    private static Map<String, String> queryColumns(DBRoute route, String table) {
        String sql = "select attname, format_type(atttypid, atttypmod) from pg_attribute where attrelid = to_regclass(?) and attnum > 0 and not attisdropped order by attnum";
        return DB.query(route, ActionUtil.wrapSQL(sql, true, true), new Object[]{table.toLowerCase()}, rs -> {
            Map<String, String> ret = new LinkedHashMap<>();
            while (rs.next()) {
                ret.put(rs.getString(1), rs.getString(2));
            }
            return ret;
        });
    }

    /**
     * Groups the configs by the table whose key they share: group, lang and privacy tables go under
     * their parent; every other config is a key of its own and is listed under itself.
     */
    public static Multimap<ShardingConfig, ShardingConfig> getGroupConfigs(List<ShardingConfig> shardingConfigs) {
        Multimap<ShardingConfig, ShardingConfig> ret = MultimapBuilder.linkedHashKeys().arrayListValues().build();
        for (ShardingConfig sc : shardingConfigs) {
            ShardingConfig key = sc;
            if (sc instanceof ChildrenTableConfig) {
                ChildrenTableConfig c = (ChildrenTableConfig) sc;
                if (c.isGroupTableConfig() || ShardConfigEntity.isPrivacyTableShardingDBConfig(c)
                        || c.getName().equals(c.getParent().getName())) {
                    key = c.getParent();
                }
            }
            ret.put(key, sc);
        }
        return ret;
    }

    /**
     * True when the new fast-index columns differ from the last ones, so there is something to move.
     */
    public static boolean validateFastIndexConfigurable(String fastIndex, String lastFastIndex) {
        return !parseIndexDefines(fastIndex).equals(parseIndexDefines(lastFastIndex));
    }

    /**
     * Parses comma-separated "table.field" items, e.g. "t_demo_bill.fbillno". Blank gives an empty set.
     */
    public static Set<IndexDefine> parseIndexDefines(String text) {
        Set<IndexDefine> ret = new LinkedHashSet<>();
        if (text != null) {
            for (String s : text.split(",")) {
                s = s.trim();
                int i = s.lastIndexOf('.');
                if (i > 0) {
                    ret.add(new IndexDefine(s.substring(0, i).toLowerCase(), s.substring(i + 1).toLowerCase()));
                }
            }
        }
        return ret;
    }
}
