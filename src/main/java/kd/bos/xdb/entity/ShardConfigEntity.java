/*
 * Holds one t_cbs_shard_config row and turns it into the sharding configs the module works with.
 * toShardingConfigs parses the strategy parameters as Java properties and builds the main table
 * config from the entity's ORM metadata. It then has ShardManagerReflectUtil append the child
 * table configs, and finally enables or disables every config from the row's status.
 * mockShardConfigEntity gives a disabled row for an entity without one, and its mock flag is
 * passed on to that collection step. The static predicates sort child configs by the kind of table
 * they cover.
 */
package kd.bos.xdb.entity;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.service.ShardManagerReflectUtil;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingOptions;

/**
 * One row of t_cbs_shard_config: how an entity is sharded.
 */
public class ShardConfigEntity {

    private long id;
    private String entitynumber;
    private String strategy;
    private String strategyparams;
    private String shardingfields;
    /**
     * Any status other than DISABLE makes toShardingConfigs enable every config it returns.
     */
    private ShardConfigStatusEnum configstatus;
    private String rwmark;
    /**
     * Set only by mockShardConfigEntity and passed to
     * ShardManagerReflectUtil.collectShardingConfig.
     */
    private boolean mock;

    /**
     * A disabled stand-in config for an entity that has none, so that loading it still resets the
     * read/write state of the entity's tables.
     */
    public static ShardConfigEntity mockShardConfigEntity(String entityName) {
        ShardConfigEntity entity = new ShardConfigEntity();
        entity.entitynumber = entityName;
        entity.strategy = "PKModStrategy";
        entity.strategyparams = "";
        entity.shardingfields = "fid";
        // DISABLE makes toShardingConfigs mark the main config and all child configs as not
        // enabled.
        entity.configstatus = ShardConfigStatusEnum.DISABLE;
        entity.mock = true;
        return entity;
    }

    /**
     * The entity's sharding configs; element 0 is the main table's. Strategy parameters used here:
     * indices (fast-index columns, "table.field,...") and range (PK table partitions). A disabled
     * config gives configs that are not enabled.
     */
    public List<ShardingConfig> toShardingConfigs() {
        // A null parameter text is read as empty, so Properties.load and the strategy factory both
        // get "" instead of null.
        String params = strategyparams == null ? "" : strategyparams;
        Properties ps = new Properties();
        try {
            // Parameters use one key=value per line; ShardTaskExample turns
            // "index_pk=true;range=4" into two lines by replacing ";" with a newline. The checked
            // IOException is rethrown unchecked.
            ps.load(new StringReader(params));
        } catch (IOException e) {
            throw ExceptionUtil.wrap(e);
        }
        IDataEntityType dt = ORM.create().getDataEntityType(entitynumber);
        ShardingOptions options = new ShardingOptions();
        options.setDbRouteKey(dt.getDBRouteKey());
        // With no indices key, getProperty returns null, parseIndexDefines returns an empty set,
        // and the options get an empty array.
        options.setIndexDefines(XDBManagerUtil.parseIndexDefines(ps.getProperty("indices")).toArray(new IndexDefine[0]));
        // Surrounding spaces are allowed: "range= 8 " gives 8, and a missing key gives 0. Text
        // that is not a number throws NumberFormatException.
        options.setDataRowsRange(new DataRowsRange(Integer.parseInt(ps.getProperty("range", "0").trim())));
        // shardingfields must be non-null. "FBizDate, FOrg" becomes ["fbizdate", "forg"] after
        // lowercasing, splitting and trimming.
        String[] fields = shardingfields.toLowerCase().split(",");
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
        }
        // The table name is the lowercased entity number. The strategy is built from the raw
        // parameter text, not from the parsed properties.
        MainTableConfig main = new MainTableConfig(entitynumber, entitynumber.toLowerCase(), dt.getAlias(),
                ShardConfigStrategyFactory.create(strategy, params), fields, options);
        List<ShardingConfig> list = new ArrayList<>();
        list.add(main);
        // Child configs are appended after the main one, which keeps the main table's config at
        // element 0.
        ShardManagerReflectUtil.collectShardingConfig(entitynumber, list, dt, main, mock);
        // Runs after collection so the child configs follow the row's status too, not just the
        // main one.
        list.forEach(sc -> sc.setEnabled(configstatus != ShardConfigStatusEnum.DISABLE));
        return list;
    }

    /**
     * The BOTP tracker table.
     */
    public static boolean isTcTableShardingDBConfig(ShardingConfig sc) {
        // False for a main table config, as in the two predicates below.
        return sc instanceof ChildrenTableConfig && ((ChildrenTableConfig) sc).isTcTableConfig();
    }

    /**
     * The BOTP snapshot table (it hangs on the tracker table).
     */
    public static boolean isWbTableShardingDBConfig(ShardingConfig sc) {
        return sc instanceof ChildrenTableConfig && ((ChildrenTableConfig) sc).isWbTableConfig();
    }

    /**
     * A privacy table (it joins its owner on FbizId).
     */
    public static boolean isPrivacyTableShardingDBConfig(ShardingConfig sc) {
        return sc instanceof ChildrenTableConfig && ((ChildrenTableConfig) sc).isPrivacyTableConfig();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public String getStrategyparams() {
        return strategyparams;
    }

    public void setStrategyparams(String strategyparams) {
        this.strategyparams = strategyparams;
    }

    public String getShardingfields() {
        return shardingfields;
    }

    public void setShardingfields(String shardingfields) {
        this.shardingfields = shardingfields;
    }

    public ShardConfigStatusEnum getConfigstatus() {
        return configstatus;
    }

    public void setConfigstatus(ShardConfigStatusEnum configstatus) {
        this.configstatus = configstatus;
    }

    public String getRwmark() {
        return rwmark;
    }

    public void setRwmark(String rwmark) {
        this.rwmark = rwmark;
    }
}
