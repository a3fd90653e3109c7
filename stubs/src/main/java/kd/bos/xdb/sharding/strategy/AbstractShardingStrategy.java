// Stand-in for the XDB strategy base: common flags, index from the sharding values, prototype/snapshot table set-up.
package kd.bos.xdb.sharding.strategy;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.DateUtil;
import kd.bos.xdb.util.HashCodeUtil;

public abstract class AbstractShardingStrategy implements ShardingStrategy {
    private boolean indexPK;
    private boolean idSequence;
    private String pkField = "fid";
    private MainTableConfig rootConfig;

    public void setIndexPK(boolean indexPK) {
        this.indexPK = indexPK;
    }

    public boolean isIndexPK() {
        return indexPK;
    }

    public void setIDSequence(boolean idSequence) {
        this.idSequence = idSequence;
    }

    /** True when pk values are ID-sequence ids (they carry their create time). */
    public boolean isIDSequence() {
        return idSequence;
    }

    public void setPKField(String pkField) {
        this.pkField = pkField;
    }

    /** Called by the MainTableConfig that uses this strategy. */
    public void setRootConfig(MainTableConfig rootConfig) {
        this.rootConfig = rootConfig;
    }

    /** The values follow the sharding fields; eq filters give one index. A null first value gives index 0. */
    public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
        return new long[] { values.length == 0 || values[0] == null ? 0 : index(values) };
    }

    protected abstract long index(Object[] values);

    /** Creates, on the current ext route, the prototype and snapshot of the main and child tables that exist. */
    @Override
    public void ensureTableInited() {
        List<ShardingConfig> configs = new ArrayList<>(rootConfig.getChildren());
        configs.add(0, rootConfig);
        for (ShardingConfig c : configs) {
            String t = c.getTable();
            if (DB.exitsTable(DBRoute.of(ExtContext.get().getDBRoute()), t)) {
                TableName n = TableName.of(t);
                for (String copy : new String[] { n.getPrototypeTable(), n.getOriginalsnapTable() }) {
                    TableManager.get().createTableLike(copy, t);
                }
            }
        }
    }

    protected static long toLong(Object v) {
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(String.valueOf(v).trim());
    }

    /** A java.util/sql Date, Timestamp, LocalDate(Time) or ISO text as a Date. */
    protected static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDate) {
            v = ((LocalDate) v).atStartOfDay();
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        String s = String.valueOf(v).trim();
        return toDate(s.length() <= 10 ? LocalDate.parse(s) : LocalDateTime.parse(s.replace(' ', 'T')));
    }

    protected static long hashMod(Object v, int mod) {
        return HashCodeUtil.getHashCodeSingle(v) % mod;
    }

    protected static String format(Object date, String pattern) {
        return DateUtil.getDateFormat(pattern).format(toDate(date));
    }

    /** The digits of the date formatted with the pattern, as a number (yyyy-MM gives 202603). */
    protected static long dateNumber(Object date, String pattern) {
        return Long.parseLong(format(date, pattern).replaceAll("\\D", ""));
    }
}
