/*
 * Answers sharding questions for one entity by reading the sharding config that the XDB config
 * provider holds for the entity's table. The condition-based table lookup turns conditions on
 * sharding fields into ORM filters. It then runs a probe query inside an XDB context whose
 * sharding listener records each physical table the router chose, and sorts the result by table
 * suffix. The sync methods register configs in memory; entity and archive sync run as thread-pool
 * tasks guarded by SyncEntityTableContext, and privacy sync derives a child config from the source
 * table's place in the parent chain.
 */
package kd.bos.xdb.mservice;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.context.XDBContext;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardDetailUpgradUtil;
import kd.bos.xdb.entity.ShardRuntimeConfigEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.map.MapStrategy;
import kd.bos.xdb.sharding.strategy.map.ShardingIndexMap;
import kd.bos.xdb.sharding.strategy.map.mapper.HashModMapper;
import kd.bos.xdb.sharding.strategy.map.mapper.ValueMapper;
import kd.bos.xdb.util.HashCodeUtil;

public class ShardingMetadataServiceImpl implements ShardingMetadataService {
    /**
     * Shared instance handed out by ShardingMetadataService.getInstance().
     */
    public static final ShardingMetadataServiceImpl INSTANCE = new ShardingMetadataServiceImpl();
    private static final Log logger = LogFactory.getLog(ShardingMetadataServiceImpl.class);

    @Override
    public List<String> getShardingTableName(final String entityNumber, final Map<String, Object> params) {
        List<Condition> conditions = Condition.form(params);
        // Delegates to the condition-based overload and keeps only the table names, so the db
        // route is dropped while the suffix order is kept.
        List<ShardingTableResultInfo> shardingTableResultInfoList = getShardingTableName(entityNumber, conditions);
        return shardingTableResultInfoList.stream().map(ShardingTableResultInfo::getShardingTable).collect(Collectors.toList());
    }


    @Override
    public List<ShardingTableResultInfo> getShardingTableName(final String entityNumber, final List<Condition> conditions) {
        // Filled from inside the listener lambda below, which is why it is created up front; it
        // comes back empty when XDB is off, the table has no enabled config, or no condition hits
        // a sharding field.
        List<ShardingTableResultInfo> shardingTableResultInfoList = new ArrayList<>(3);
        if (!DB.isXDBEnable()) {
            return shardingTableResultInfoList;
        }
        ORM orm = ORM.create();
        IDataEntityType dt = orm.getDataEntityType(entityNumber);
        // The primary key is only the selected column of the probe query; the rows themselves are
        // never read.
        String pk = dt.getPrimaryKey().getName();
        final String table = dt.getAlias();
        // The config is looked up by the entity's table alias, not by the entity number.
        final ShardingConfig shardConfig = XDBConfig.getShardingConfigProvider().getConfig(table);
        if (shardConfig == null || !shardConfig.isEnabled()) {
            return shardingTableResultInfoList;
        }
        // Only conditions on sharding fields survive, so conditions on other fields cannot narrow
        // the routing; with none left, no query is run.
        final Map<String, List<Condition>> cmap = filterValidFields(shardConfig, dt, conditions);
        if (cmap.isEmpty()) {
            return shardingTableResultInfoList;
        }
        final List<QFilter> qFilterList = new ArrayList<>(16);
        for (Map.Entry<String, List<Condition>> entry : cmap.entrySet()) {
            List<Condition> valueList = entry.getValue();
            for (Condition condition : valueList) {
                // Every surviving condition becomes one filter, and the filters are passed
                // together so they combine as AND.
                QFilter qFilter = new QFilter(condition.property, condition.cp, condition.value);
                qFilterList.add(qFilter);
            }
        }
        try (XDBContext ctx = XDB.createContext()) {
            // 监听分片结果，收集命中的分表
            ctx.addShardingListener((srs) -> {
                // Only the first sharding result is inspected.
                ShardingResult sr = srs[0];
                StatementInfo statementInfo = sr.getStatementInfo();
                if (statementInfo != null) {
                    List<TableInfo> tableInfoList = statementInfo.getTableInfos();
                    if (tableInfoList.isEmpty()) {
                        return;
                    }
                    SQLInfo[] sis = sr.getSQLInfos();
                    for (SQLInfo si : sis) {
                        // Only routed SQL with a non-empty physical table name is recorded;
                        // nothing removes repeats if the listener reports the same table twice.
                        if (si.isShardingSQL() && StringUtils.isNotEmpty(si.getShardingTable())) {
                            shardingTableResultInfoList.add(new ShardingTableResultInfo(si.getDbRoute(), si.getShardingTable()));
                        }
                    }
                }
            });
            // Opening the DataSet sends the query through the sharding router, which fires the
            // listener above; the empty body is enough because only that side effect is wanted.
            try (DataSet dataSet = ORM.create().queryDataSet("getShardingTableName", entityNumber, pk, qFilterList.toArray(new QFilter[0]));) {
            }
        }
        // Sorts numerically on the text after the first '$', so "t$2" comes before "t$10", and the
        // suffix "_" sorts as 0; a name without '$' makes the whole name the key and parseLong
        // throws NumberFormatException.
        Collections.sort(shardingTableResultInfoList, Comparator.comparing(itb -> {
            String s = itb.getShardingTable();
            String index = s.substring(s.indexOf("$") + 1);
            if (index.equals("_")) {
                return 0L;
            }
            return Long.parseLong(index);
        }));
        return shardingTableResultInfoList;
    }


    @Override
    public Map<Integer, List<Object>> getModValuesByModField(final String entityNumber, String shardingFieldName, List<Object> modFieldValues) {
        // Stays empty when XDB is off, the table has no config, the config is not a main-table
        // config, or the strategy and mapper are not MapStrategy and HashModMapper.
        Map<Integer, List<Object>> ret = new HashMap<>(4);
        if (!DB.isXDBEnable()) {
            return ret;
        }
        ORM orm = ORM.create();
        IDataEntityType dt = orm.getDataEntityType(entityNumber);
        String table = dt.getAlias();
        IDataEntityProperty property = dt.getProperties().get(shardingFieldName);
        if (property != null) {
            // The field may be given as a property name, which is turned into its column alias, or
            // directly as a column name.
            shardingFieldName = property.getAlias();
        }

        ShardingConfig shardConfig = XDBConfig.getShardingConfigProvider().getConfig(table);
        if (shardConfig == null) {
            return ret;
        }
        if (shardConfig instanceof MainTableConfig) {
            ShardingStrategy shardingStrategy = shardConfig.getShardingStrategy();
            // 当前分库分表字段的位置
            int pos = 0;
            for (String shardingField : shardConfig.getShardingFields()) {
                if (shardingFieldName.equalsIgnoreCase(shardingField)) {
                    break;
                }
                // If no sharding field matches, pos ends equal to the number of sharding fields,
                // and the bounds check below then decides whether a mapper is used.
                pos++;
            }
            if (shardingStrategy instanceof MapStrategy) {
                ValueMapper[] valueMappers = ((MapStrategy) shardingStrategy).getValueMappers();
                if (pos < valueMappers.length) {
                    ValueMapper valueMapper = valueMappers[pos];
                    if (valueMapper instanceof HashModMapper) {
                        boolean hasExtra = ((HashModMapper) valueMapper).hasExtra();
                        int mod = ((HashModMapper) valueMapper).getMod();
                        Map<String, Integer> extraMap = ((HashModMapper) valueMapper).getExtraMap();
                        for (Object modFieldValue : modFieldValues) {
                            // An extra-map entry, keyed by the value's string form, overrides the
                            // modulo: with an entry "1001" -> 5, the value 1001 goes under key 5.
                            if (hasExtra) {
                                Integer i = extraMap.get(String.valueOf(modFieldValue));
                                if (i != null) {
                                    List<Object> list = ret.computeIfAbsent(i, k -> new ArrayList<>());
                                    list.add(modFieldValue);
                                    continue;
                                }
                            }
                            // Otherwise the key is hash code modulo mod, e.g. a hash of 17 with
                            // mod 4 gives key 1.
                            List<Object> list = ret.computeIfAbsent(HashCodeUtil.getHashCodeSingle(modFieldValue) % mod, k -> new ArrayList<>());
                            list.add(modFieldValue);
                        }
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public String[] getExistShardingTables(String dbRouteKey, String tableName) throws SQLException {
        // Tables that are not sharded give an empty array without touching the table manager.
        if (DB.isSharded(tableName)) {
            try {
                // The table lookup runs inside an extension context set up for the given route, so
                // the shards listed are those of that database.
                return DB.__setupExtContextForUsingXdbTableManager(DBRoute.of(dbRouteKey), true, () -> XDBConfig.getTableManager().getShardingTable(tableName));
            } catch (Exception e) {
                // Any exception from the lookup is rethrown unchecked, so callers do not see it as
                // the declared SQLException.
                throw ExceptionUtil.asRuntimeException(e);
            }
        }
        return new String[0];
    }

    /**
     * Groups conditions by the column alias of their property; a null list gives an empty map, and
     * conditions on unknown properties or non-sharding fields are skipped.
     */
    private Map<String, List<Condition>> filterValidFields(final ShardingConfig config, final IDataEntityType dt, List<Condition> conditions) {
        Map<String, List<Condition>> cmap = new HashMap<>();
        String[] shardingFields = config.getShardingFields();
        List<String> shardingFieldList = Arrays.asList(shardingFields);
        if (conditions != null) {
            for (Condition c : conditions) {
                IMetadata meta = dt.getProperties().get(c.property);
                if (meta == null) {
                    continue;
                }
                String field = meta.getAlias();
                // The alias is lowercased before the check, so a match needs the configured
                // sharding field names to be lowercase; the map key keeps the alias as it is.
                if (!shardingFieldList.contains(field.toLowerCase())) {
                    continue;
                }
                List<Condition> list = cmap.get(field);
                if (list == null) {
                    list = new ArrayList<>();
                    cmap.put(field, list);
                }
                list.add(c);
            }
        }
        return cmap;
    }


    /**
     * Tables with no config are dropped, so the result can be shorter than the input, and the rest
     * keep the input order.
     */
    public static List<ShardRuntimeConfigEntity> getRuntimeConfigEntities(List<String> tableList) {
        return tableList.stream()
                .map(table -> XDBConfig.getShardingConfigProvider().getConfig(table))
                .filter(Objects::nonNull)
                .map(ShardingMetadataServiceImpl::convert2RuntimeConfig)
                .collect(Collectors.toList());
    }

    private static ShardRuntimeConfigEntity convert2RuntimeConfig(ShardingConfig config) {
        ShardRuntimeConfigEntity entity = new ShardRuntimeConfigEntity();
        entity.setTable(config.getTable());
        entity.setLevel(config.getLevel());
        entity.setExists(true);
        // Sharding fields are joined with commas, e.g. ["fid","forgid"] becomes "fid,forgid".
        entity.setShardFields(String.join(",", config.getShardingFields()));
        entity.setEnabled(config.isEnabled());
        // Child configs also carry their join field, parent field and parent table name;
        // main-table configs leave these unset.
        if (config instanceof ChildrenTableConfig) {
            ChildrenTableConfig childrenTableConfig = (ChildrenTableConfig) config;
            entity.setJoinField(childrenTableConfig.getJoinField());
            entity.setParentField(childrenTableConfig.getParentField());
            entity.setParentTable(childrenTableConfig.getParent().getTable());
        }

        return entity;
    }

    /**
     * 获取逻辑表的分表索引映射
     *
     * @param table 逻辑表名
     * @return 物理表名 - id，映射不存在时返回空表
     */
    public static Map<String, Long> getShardingMapTables(String table) {
        ShardingIndexMap shardingIndexMap = ShardingIndexMap.get(table);
        if (Objects.isNull(shardingIndexMap)) {
            XDBManagerUtil.logInfo(ResManager.loadKDString("%s 对应的 shardingIndexMap 是 null", "bos-xdb-manager", table));
            // An empty map rather than null lets callers iterate without a check.
            return new ConcurrentHashMap<>(0);
        }
        return shardingIndexMap.getGlobalIndexMap();
    }

    @Override
    public boolean isXDBEnableByEntity(String entityNumber) {
        if (!DB.isXDBEnable()) {
            return false;
        }

        // Looks up by entity number, unlike getShardingTableName, which looks up by table alias.
        MainTableConfig mainTableConfig = XDBConfig.getShardingConfigProvider().getConfigByEntity(entityNumber);
        return mainTableConfig != null && mainTableConfig.isEnabled();
    }

    /**
     * 保存实体表配置
     *
     * @param entityNumber 实体编号
     */
    @Override
    public void syncEntityXDBConfig(String entityNumber) {
        // 已处于同步上下文中时不再触发
        if (SyncEntityTableContext.get() != null) {
            // A nested sync started while this work is running returns here instead of recursing.
            return;
        }
        // The work is handed to the thread pool, so this method returns before either sync
        // finishes and callers never see its errors.
        ThreadPools.executeOnceIncludeRequestContext("syncEntityXDBConfig", () -> {
            // 开启了分库分表才去更新对应的分表概览
            if (isXDBEnableByEntity(entityNumber)) {
                // Opens the context that the guard above checks, covering the detail sync.
                try (SyncEntityTableContext ignore = SyncEntityTableContext.create()) {
                    if (ShardDetailUpgradUtil.isUpgraded()) {
                        // 同步明细表
                        ShardConfigEntity configEntity = ShardConfigRepository.get().loadConfig(entityNumber);
                        // The return value is not used.
                        configEntity.toShardingConfigs();
                    }
                } catch (Exception e) {
                    // Only the exception message is logged, not the stack trace.
                    logger.error(String.format("ShardingMetadataService syncEntityXDBConfig error, entityNumber:%s", entityNumber), e.getMessage());
                }
            }
        });

        // 同步分归档配置
        ThreadPools.executeOnceIncludeRequestContext("syncEntityArchiveConfig", () -> {
            try (SyncEntityTableContext ignore = SyncEntityTableContext.create()) {
                syncEntityArchiveConfig(entityNumber);
            } catch (Exception e) {
                logger.error(String.format("ShardingMetadataService syncEntityArchiveConfig error, entityNumber:%s", entityNumber), e.getMessage());
            }
        });
    }

    // 通过反射调用归档模块
    private void syncEntityArchiveConfig(String entityNumber) {
        try {
            // Reaching the archive module by reflection leaves no compile-time dependency on it; a
            // missing class or method ends in the catch below and is only logged.
            Class<?> clazz = Class.forName("kd.bos.archive.entity.ArchiveDetailUpgradUtil");
            Method method = clazz.getMethod("syncEntityArchiveConfig", String.class);
            method.invoke(null, entityNumber);
        } catch (Exception e) {
            logger.error(String.format("ShardingMetadataService syncEntityArchiveConfig error, entityNumber:%s", entityNumber), e.getMessage());
        }
    }

    @Override
    public void syncPrivacyXDBConfig(String tableName, String privacyTableName) {
        // Acts only while the source table is sharded and the privacy table is not yet.
        if (DB.isSharded(tableName) && !DB.isSharded(privacyTableName)) {
            // 同步分库分表配置到内存
            ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(tableName);
            ShardingConfig parent = config;
            String parentField;
            ShardingConfig root;// 最顶级父表配置
            // The parent field depends on the source table's depth: fid for a main table, fentryid
            // or fid for an entry of a main table, fdetailid or fentryid one level deeper.
            if (config instanceof MainTableConfig) {
                parentField = "fid";
                root = config;
            } else {
                ShardingConfig parentConfig = ((ChildrenTableConfig) config).getParent();
                if (parentConfig instanceof MainTableConfig) {
                    root = parentConfig;
                    // A group table hangs the privacy table on its own parent via fid instead of
                    // on itself.
                    if (((ChildrenTableConfig) config).isGroupTableConfig()) {
                        parentField = "fid";
                        parent = parentConfig;
                    } else {
                        parentField = "fentryid";
                    }
                } else {
                    ShardingConfig grandParentConfig = ((ChildrenTableConfig) parentConfig).getParent();
                    if (grandParentConfig instanceof MainTableConfig) {
                        root = grandParentConfig;
                        if (((ChildrenTableConfig) config).isGroupTableConfig()) {
                            parentField = "fentryid";
                            parent = parentConfig;
                        } else {
                            parentField = "fdetailid";
                        }
                    } else {
                        // At three or more levels below the main table, root is the
                        // great-grandparent config.
                        parentField = "fdetailid";
                        parent = parentConfig;
                        // The cast assumes every non-main config in this chain is a
                        // ChildrenTableConfig.
                        root = ((ChildrenTableConfig) grandParentConfig).getParent();
                    }
                }
            }
            // The new child config is named after the source config with a ".privacy" suffix and
            // is given FbizId, the chosen parent field and the chosen parent config.
            ShardingConfig privacyConfig = ShardingConfig.childrenTable(config.getName() + ".privacy", privacyTableName, "FbizId", parentField, parent, false);
            // Copies the root's route key so the privacy table routes to the same database as the
            // top-level table.
            privacyConfig.getOptions().setDbRouteKey(root.getOptions().getDbRouteKey());
            // 标记为脱敏分表配置
            ((ChildrenTableConfig) privacyConfig).setPrivacyTableConfig();
            // 添加到内存
            XDBConfig.getShardingConfigProvider().addConfig(privacyConfig);
            // 同步分库分区明细
            if (ShardDetailUpgradUtil.isUpgraded()) {
                // The shard detail is loaded by the source config's entity number.
                ShardConfigEntity configEntity = ShardConfigRepository.get().loadConfig(config.getEntitynumber());
                ShardDetailUpgradUtil.initPrivacyShardingDeatil(configEntity, privacyConfig);
            }
        }
    }
}
