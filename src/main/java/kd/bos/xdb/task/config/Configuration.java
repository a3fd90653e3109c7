/*
 * The constructor loads everything at once, in dependency order: the stored config, then the
 * sharding configs built from it and their grouping, then the root entity type and, from its route
 * key, the route. By task type it then adds the archive plan and routes, or the newest fast-index
 * row. No field changes after construction, so a run sees the config as it stood when this object
 * was made. Apart from getFastIndexDefineSet, which parses on each call, the getters return the
 * loaded fields.
 */
package kd.bos.xdb.task.config;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardArchiEntity;
import kd.bos.xdb.entity.ShardArchiRouteEntity;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardFastIndexConfigEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.repository.ShardArchiRepository;
import kd.bos.xdb.repository.ShardArchiRouteRepository;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * Everything one task run needs about its entity: the sharding configs (element 0 is the main
 * table), the root entity type and its route, and for archive and fast-index tasks their plan.
 */
public class Configuration {

    private final String entitynumber;
    private final ShardConfigEntity configEntity;
    private final List<ShardingConfig> shardingConfigs;
    private final Multimap<ShardingConfig, ShardingConfig> multimap;
    private final IDataEntityType rootDT;
    private final DBRoute route;
    private ShardArchiEntity archiEntity;
    /**
     * Starts empty, so task types other than the two archive ones, and an archive task whose plan
     * is missing, get an empty list from the getter rather than null.
     */
    private List<ShardArchiRouteEntity> shardArchiRouteEntities = new ArrayList<>();
    /**
     * These three stay null unless the task is MOVEINDEX and a fast-index row exists for the
     * entity.
     */
    private ShardFastIndexConfigEntity shardFastIndexConfigEntity;
    private String fastIndex;
    private String lastFastIndex;

    public Configuration(ShardTaskEntity taskEntity) {
        this.entitynumber = taskEntity.getEntitynumber();
        this.configEntity = ShardConfigRepository.get().loadConfig(entitynumber);
        this.shardingConfigs = configEntity.toShardingConfigs();
        this.multimap = XDBManagerUtil.getGroupConfigs(shardingConfigs);
        this.rootDT = ORMConfiguration.innerGetDataEntityType(entitynumber, null);
        this.route = DBRoute.of(rootDT.getDBRouteKey());
        ShardTaskTypeEnum type = taskEntity.getTasktype();
        // Archive routes: by the plan's version when archiving, by this task when unarchiving.
        if (type == ShardTaskTypeEnum.SHARDARCHIVE || type == ShardTaskTypeEnum.SHARDUNARCHIVE) {
            archiEntity = ShardArchiRepository.get().loadShardArchi(entitynumber);
            // Unarchive routes are loaded by the task id even when no plan is found; archive
            // routes need the plan's version, so an archive task with no plan keeps the empty
            // list.
            if (type == ShardTaskTypeEnum.SHARDUNARCHIVE) {
                shardArchiRouteEntities = ShardArchiRouteRepository.get().loadShardArchiRouteListToUnarchive(entitynumber, taskEntity.getTaskid());
            } else if (archiEntity != null) {
                shardArchiRouteEntities = ShardArchiRouteRepository.get().loadShardArchiRouteListByVersion(entitynumber, archiEntity.getVersion());
            }
        } else if (type == ShardTaskTypeEnum.MOVEINDEX) {
            // The newest fast-index config row of the entity.
            DB.query(DBRoute.base, NoShardingHint.genNoShardingSQL("select top 1 fid, fconfigid, ffastindex, flastfastindex from t_cbs_shard_fastindex where fentitynumber = ? order by fid desc"),
                    new Object[] { entitynumber }, rs -> {
                        // Only the first row is read; with no row all three fast-index fields stay
                        // null. Columns are read by position in the select's order.
                        if (rs.next()) {
                            shardFastIndexConfigEntity = new ShardFastIndexConfigEntity();
                            shardFastIndexConfigEntity.setId(rs.getLong(1));
                            shardFastIndexConfigEntity.setConfigId(rs.getLong(2));
                            fastIndex = rs.getString(3);
                            lastFastIndex = rs.getString(4);
                        }
                        // The callback's result is unused: the values reach the fields by
                        // assignment inside it.
                        return null;
                    });
        }
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public String getMainTable() {
        // Relies on element 0 being the main table; an empty config list makes get(0) throw.
        return getMainShardingConfig().getTable();
    }

    public DBRoute getRoute() {
        return route;
    }

    public ShardingConfig getMainShardingConfig() {
        return shardingConfigs.get(0);
    }

    public List<ShardingConfig> getShardingConfigs() {
        return shardingConfigs;
    }

    public Multimap<ShardingConfig, ShardingConfig> getMultimap() {
        return multimap;
    }

    public IDataEntityType getRootDT() {
        return rootDT;
    }

    public ShardConfigEntity getConfigEntity() {
        return configEntity;
    }

    public ShardFastIndexConfigEntity getShardFastIndexConfigEntity() {
        return shardFastIndexConfigEntity;
    }

    public ShardArchiEntity getArchiEntity() {
        return archiEntity;
    }

    public List<ShardArchiRouteEntity> getShardArchiRouteEntities() {
        return shardArchiRouteEntities;
    }

    public String getFastIndex() {
        return fastIndex;
    }

    public String getLastFastIndex() {
        return lastFastIndex;
    }

    /**
     * Builds a new set from fastIndex on every call, so callers in a loop should keep the result.
     */
    public Set<IndexDefine> getFastIndexDefineSet() {
        return XDBManagerUtil.parseIndexDefines(fastIndex);
    }
}
