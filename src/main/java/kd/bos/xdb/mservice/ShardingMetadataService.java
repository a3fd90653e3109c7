package kd.bos.xdb.mservice;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 本接口提供的方法都是针对某一个单据查询数据库分库分表细节的
 */
@SdkPublic
public interface ShardingMetadataService {

    /**
     * 获取实例
     * @return ShardingMetadataService 实例对象
     */
    static ShardingMetadataService getInstance() {
        // Always returns the one ShardingMetadataServiceImpl.INSTANCE, built when that class is
        // loaded. The implementation keeps no per-call state in fields, so callers may keep and
        // share the reference. Methods on it return empty results rather than null when sharding
        // is switched off globally or for the entity in question.
        return ShardingMetadataServiceImpl.INSTANCE;
    }

    /**
     * 获取单据根据查询条件命中的分表名
     *
     * @param entityNumber 主表单据标识
     * @param params       跟实体字段关联的 key（实体字段名）–value（参数值）对
     * @return 返回的是查询的表名集合
     */
    List<String> getShardingTableName(String entityNumber, Map<String, Object> params);

    /**
     * 获取单据根据查询条件命中的分表名
     *
     * @param entityNumber 主表单据标识
     * @param conditions   查询条件，是AND关系，只有分库分表字段上的条件生效
     * @return 返回分表名集合，按分表序号排序
     */
    List<ShardingTableResultInfo> getShardingTableName(String entityNumber, List<Condition> conditions);

    /**
     * 按分库分表字段的取模结果对字段值分组
     *
     * @param entityNumber    主表单据标识
     * @param shardingField   分库分表字段
     * @param modFieldValues 分库分表字段的值，可以是单个或者多个
     * @return key是取模结果，value是属于这个分表区间的值
     */
    Map<Integer, List<Object>> getModValuesByModField(String entityNumber, String shardingField, List<Object> modFieldValues);

    /**
     * 返回当前逻辑表已存在的分表
     *
     * @param dbRouteKey 数据库路由
     * @param tableName  逻辑表名
     * @return 返回当前逻辑表已存在的分表，未分表时返回空数组
     * @throws SQLException
     */
    String[] getExistShardingTables(String dbRouteKey, String tableName) throws SQLException;

    /**
     * 根据实体获取分库分表配置， 如果未开启分库分表、没有配置，或 config.enabled = false 直接返回false, 否则返回true
     *
     * @param entityNumber 主表单据标识
     * @return 实体是否开启分库分表
     */
    boolean isXDBEnableByEntity(String entityNumber);

    /**
     * 同步实体分库分表配置及归档配置
     * @param entityNumber 实体编号
     */
    @SdkInternal
    void syncEntityXDBConfig(String entityNumber);

    /**
     * 同步脱敏分表配置到内存
     * @param tableName 原始分表名称，如b_xxx$
     * @param privacyTableName 脱敏表名称，如 b_xxx_privacy
     */
    @SdkInternal
    void syncPrivacyXDBConfig(String tableName, String privacyTableName);
}
