/*
 * Supplies sharding configuration to the DB layer by turning stored shard config rows into
 * ShardingConfig objects. As a side effect, it publishes a read/write mark per table to a shared
 * distributed cache and to the current node's DBShardingRuntime. Both loadAll and load read
 * configs inside a SkipLoadShardingConfigContext and funnel them through toShardingConfig. That
 * method also consults the entity's latest shard task and archive routes to set or remove
 * read/write entries for specific route indexes. Standalone web nodes only publish cache marks and
 * get no configs back. It also resolves an entity's main table alias and runs work on a pool
 * thread under a given request context.
 */
package kd.bos.xdb.repository.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.sharding.ShardConfigLoader;
import kd.bos.db.sharding.SkipLoadShardingConfigContext;
import kd.bos.db.sharding.tablerw.DBTableRWNotifier;
import kd.bos.instance.Instance;
import kd.bos.orm.ORM;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardArchiEntity;
import kd.bos.xdb.entity.ShardArchiRouteEntity;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.repository.ShardArchiRepository;
import kd.bos.xdb.repository.ShardArchiRouteRepository;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;

public class ShardConfigLoaderImpl implements ShardConfigLoader {
    /**
     * Static and shared by every loader instance; configured once in the static block below.
     */
    private static DistributeSessionlessCache cache;

    static {
        DistributeCacheHAPolicy distributeCacheHAPolicy = new DistributeCacheHAPolicy();
        // Tenant scoping is off on the cache, so the tenant and account ids are put into each key
        // through getObserveCachkey instead.
        distributeCacheHAPolicy.setTenantable(false);
        distributeCacheHAPolicy.setDbBackup(true);
        cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", distributeCacheHAPolicy);
    }


    @Override
    public Set<ShardingConfig> loadAll() {
        // The skip context stays open only for the repository read and the conversion, and
        // try-with-resources closes it on every path, including failures.
        try (SkipLoadShardingConfigContext sk = SkipLoadShardingConfigContext.create()) {
            List<ShardConfigEntity> configEntityList = ShardConfigRepository.get().loadConfigList();
            return toShardingConfig(configEntityList);
        } catch (Exception e) {
            String msg = "ShardConfigLoaderImpl Load all sharding config failed: " + e.getMessage();
            XDBManagerUtil.logError(msg, e);
            // When load errors are configured to be ignored, the error is still logged but an
            // empty set is returned instead of an exception.
            if (ShardTaskConfig.isConfigloadErrorIgnore()) {
                return new HashSet<>();
            }
            throw ExceptionUtil.wrap(e);
        }
    }

    @Override
    public Set<ShardingConfig> load(String entityName) {
        try (SkipLoadShardingConfigContext sk = SkipLoadShardingConfigContext.create()) {
            ShardConfigEntity configEntity = ShardConfigRepository.get().loadConfig(entityName);
            List<ShardConfigEntity> configEntityList = new ArrayList<>();
            // The mock entity is still passed through toShardingConfig, but that result is
            // discarded, so an entity with no stored config always yields an empty set.
            if (configEntity == null) {// create mock sharding config
                ShardConfigEntity mockShardConfig = ShardConfigEntity.mockShardConfigEntity(entityName);
                configEntityList.add(mockShardConfig);
                toShardingConfig(configEntityList);
                return new HashSet<>();
            }
            configEntityList.add(configEntity);
            Set<ShardingConfig> ret = toShardingConfig(configEntityList);
            XDBManagerUtil.logInfo("ShardConfigLoaderImpl.load,entityName: " + entityName + ", value: " + ret);
            return ret;
        } catch (Exception e) {
            String msg = "Load " + entityName + " sharding config failed: " + e.getMessage();
            XDBManagerUtil.logError(msg, e);
            // Unlike loadAll there is no ignore-errors switch here; every failure is rethrown.
            throw ExceptionUtil.wrap(e);
        }
    }

    private Set<ShardingConfig> toShardingConfig(List<ShardConfigEntity> configEntityList) {
        Set<ShardingConfig> set = new HashSet<>();
        DBShardingRuntime dbRuntime = DBShardingRuntime.get();
        RequestContextInfo rc = RequestContextInfo.get();
        for (ShardConfigEntity config : configEntityList) {
            // Configs lacking a strategy or sharding fields are skipped entirely: no cache mark,
            // no runtime flags, nothing in the result.
            if (StringUtils.isEmpty(config.getStrategy()) || StringUtils.isEmpty(config.getShardingfields())) {
                continue;
            }
            // Disabled configs are skipped only while the runtime has not yet flagged configs as
            // loaded; afterwards they are processed and, being listed below, get rw true.
            if (config.getConfigstatus() == ShardConfigStatusEnum.DISABLE && !DBShardingRuntime.get().getConfigLoaded().get()) {
                continue;
            }
            if (Instance.isStandaloneWebNode()) {
                // On standalone web nodes the key uses the entity number, whereas the path below
                // keys by the first sharding table.
                String cacheKey = DBTableRWNotifier.getObserveCachkey(rc.getTenantId(), rc.getAccountId(), Instance.getInstanceId(), config.getEntitynumber());
                // A blank rwmark is stored as "1"; the entry lives two days, which is 172800
                // seconds after the cast to int.
                cache.put(cacheKey, StringUtils.isBlank(config.getRwmark()) ? "1" : config.getRwmark(), (int) TimeUnit.DAYS.toSeconds(2));
                XDBManagerUtil.logInfo("toShardingConfig,cacheKey: " + cacheKey + ", cacheValue: " + config.getRwmark());
                continue;
            }
            List<ShardingConfig> list = config.toShardingConfigs();
            if (!list.isEmpty()) {
                XDBManagerUtil.logInfo("ShardConfigLoaderImpl.toShardingConfig,list: " + list.size() + ", value: " + list);
                set.addAll(list);

                // Only these six statuses give rw true; any other status sets both read and write
                // false for every table in the list.
                boolean rw = config.getConfigstatus() == ShardConfigStatusEnum.ENABLE ||
                        config.getConfigstatus() == ShardConfigStatusEnum.DISABLE ||
                        config.getConfigstatus() == ShardConfigStatusEnum.ARCHIVEMOVE ||
                        config.getConfigstatus() == ShardConfigStatusEnum.UNARCHIVEMOVE ||
                        config.getConfigstatus() == ShardConfigStatusEnum.ENABLING_LOG ||
                        config.getConfigstatus() == ShardConfigStatusEnum.ENABLE_LOG;
                // Only the first ShardingConfig's table names the cache key, so a config producing
                // several tables still writes one cache entry.
                String cacheKey = DBTableRWNotifier.getObserveCachkey(rc.getTenantId(), rc.getAccountId(), Instance.getInstanceId(), list.get(0).getTable());
                cache.put(cacheKey, StringUtils.isBlank(config.getRwmark()) ? "1" : config.getRwmark(), (int) TimeUnit.DAYS.toSeconds(2));
                XDBManagerUtil.logInfo("toShardingConfig,cacheKey: " + cacheKey + ", cacheValue: " + config.getRwmark());
                for (ShardingConfig sc : list) {
                    // Read and write are set to the same value for each table of this config on
                    // this node only.
                    dbRuntime.setTableRWAtCurrentNode(rw, rw, sc.getTable());
                }
                // The latest task decides whether per-index entries are touched; only archive and
                // unarchive tasks lead into the block below.
                ShardTaskEntity latestTask = ShardTaskRepository.get().loadLatestTask(config.getEntitynumber());
                if (latestTask.getTasktype() == ShardTaskTypeEnum.SHARDARCHIVE || latestTask.getTasktype() == ShardTaskTypeEnum.SHARDUNARCHIVE) {
                    List<ShardArchiRouteEntity> archiRouteEntities = new ArrayList<>();
                    if (latestTask.getTasktype() == ShardTaskTypeEnum.SHARDARCHIVE) {
                        ShardArchiEntity archiEntity = ShardArchiRepository.get().loadShardArchi(config.getEntitynumber());
                        if (archiEntity != null) {
                            // For an archive task, routes come from the archive version recorded
                            // for the entity; with no archive record the list stays empty and
                            // nothing is adjusted.
                            archiRouteEntities = ShardArchiRouteRepository.get().loadShardArchiRouteListByVersion(config.getEntitynumber(), archiEntity.getVersion());
                        }
                    } else {
                        // For an unarchive task, routes are those whose archive config id equals
                        // the latest task's id.
                        archiRouteEntities = ShardArchiRouteRepository.get().loadShardArchiRouteListToUnarchive(config.getEntitynumber(), latestTask.getTaskid());
                    }
                    List<Long> archiRouteIndexes = archiRouteEntities.stream().map(ShardArchiRouteEntity::getIndex).collect(Collectors.toList());
                    if (archiRouteIndexes != null && archiRouteIndexes.size() > 0) {
                        // Inside the move branch below the status is ARCHIVEMOVE or UNARCHIVEMOVE,
                        // so shardRW is false there and the listed indexes get read and write
                        // false while the table-level flags set above stay true.
                        boolean shardRW = config.getConfigstatus() == ShardConfigStatusEnum.ENABLE || config.getConfigstatus() == ShardConfigStatusEnum.DISABLE;
                        for (ShardingConfig sc : list) {
                            if (config.getConfigstatus() == ShardConfigStatusEnum.ARCHIVEMOVE || config.getConfigstatus() == ShardConfigStatusEnum.UNARCHIVEMOVE) {
                                XDBConfig.getShardingRuntime().setTableRWAtCurrentNode(shardRW, shardRW, sc.getTable(), archiRouteIndexes);
                            } else {
                                // For any other status, the per-index entries for these indexes
                                // are removed from the runtime.
                                XDBConfig.getShardingRuntime().removeTableRWAtCurrentNode(sc.getTable(), archiRouteIndexes);
                            }
                        }
                    }
                }
            }
        }
        return set;
    }

    @Override
    public String getEntityMainTable(String entityName) {
        // The main table is the alias of the ORM data entity type registered under the entity
        // name.
        return ORM.create().getDataEntityType(entityName).getAlias();
    }

    @Override
    public void runWithDBAccessible(Runnable r, RequestContextInfo rci) {
        // The given request context is installed on the calling thread only while the runnable is
        // built and submitted, and it is closed afterwards.
        try (AutoCloseable ac = rci.setupThreadRequestContext()) {
            RequestContext rc = (RequestContext) RequestContextInfo.getRequestContext();
            OperationContext oc = new OperationContext();
            oc.setAppId("xdb");
            // RequestContextRunnable carries the captured request context and an operation context
            // with app id "xdb" over to the pool thread that runs r.
            Runnable wrapRunnable = ThreadLifeCycleManager.wrapRunnable(new RequestContextRunnable(r, rc, oc));
            ThreadPools.executeOnce("runWithDBAccessible", wrapRunnable);
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

}
