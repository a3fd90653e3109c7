/*
 * Builds the list of sharding configs for an entity by combining four sources in a fixed order.
 * These are link-tracking tables, the entity's own structure walked recursively (entries, link
 * entries, table groups, locale tables), group-table configs from a runtime lookup, and privacy
 * tables for the main, entry and group configs already collected. Classes outside this module are
 * reached by reflection and resolved once in a static block. All collectors append to the same
 * caller-supplied list, and later steps read what earlier steps added.
 */
package kd.bos.xdb.service;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.db.privacy.IPrivacyDataQueryService;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;

public class ShardManagerReflectUtil {

	/**
	 * The reflected members below are resolved once and shared by every call; the static methods
	 * among them are invoked with a null target.
	 */
	private static Class<?> linkEntryType;

	private static Method getLinkSet;

	private static Method getTrackerTable;

	private static Method getWbSnapTable;

	private static Method getItems;

	private static Method getGroupTableConfigs;

	private static IPrivacyDataQueryService privacyQueryService;

	static {
		// If any class or method cannot be found, the wrapped exception escapes the initializer,
		// so the class fails to initialize and none of its methods can be used.
		try {
			linkEntryType = Class.forName("kd.bos.entity.LinkEntryType");
			getLinkSet = Class.forName("kd.bos.entity.EntityMetadataCache").getMethod("getLinkSet", String.class);

			Class<?> ecls = Class.forName("kd.bos.entity.LinkSetElement");

			getTrackerTable = ecls.getMethod("getTrackerTable");
			getWbSnapTable = ecls.getMethod("getWbSnapTable");
			getItems = ecls.getMethod("getItems");

			getTrackerTable.setAccessible(true);
			getWbSnapTable.setAccessible(true);
			getItems.setAccessible(true);

			getGroupTableConfigs = Class.forName("kd.bos.metadata.dao.ShardingUtil")
				.getMethod("getGroupTableShardingConfigsInEntityByNumber", String.class, List.class, boolean.class);

			privacyQueryService = (IPrivacyDataQueryService) Class.forName("kd.bos.privacy.service.PrivacyDataQueryService").newInstance();

		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * The order matters: the runtime step drops configs whose table is already in ret, and the
	 * privacy step only scans configs added by the steps before it.
	 */
	public static void collectShardingConfig(String entitynumber, List<ShardingConfig> ret, IDataEntityType dt, ShardingConfig rootConfig, boolean isMock) {

		//获取BOTP的分表元数据配置
		collectBOTPShardingConfig(entitynumber, ret, dt, rootConfig, isMock);

		//获取实体结构分表元数据配置
		collectShardingConfig(dt, true, rootConfig, ret, isMock);

		//获取运行时动态分表元数据配置
		collectRuntimeShardingConfig(entitynumber, ret, isMock);

		//收集隐私字段分表的分表元数据配置
		collectPrivacyShardingConfig(ret, isMock);
	}

	static void collectShardingConfig(IDataEntityType dt, boolean rootDT, ShardingConfig parent, List<ShardingConfig> list, boolean isMock) {
		// For a nested entry, a child config named parent name plus "." plus the lower-case entity
		// name is added first, linked through the parent's primary-key alias.
		ShardingConfig currentLevelShardingConfig = parent;
		if (!rootDT) {
			String pkField = dt.getParent().getPrimaryKey().getAlias();//要获取外键的字段名字
			ShardingConfig children = ShardingConfig.childrenTable(parent.getName() + '.' + dt.getName().toLowerCase(),
				dt.getAlias(), pkField, pkField, parent, isMock);
			list.add(children);
			currentLevelShardingConfig = children;
		}

		// Deferring children until after this level's group configs means the list holds this
		// level's config, then its groups, then deeper entries, so each config comes after its
		// parent.
		List<ShardingConfig> childList = new ArrayList<>();//先存放在这里, 以保证分录上的分录的父子关系正确
		Set<String> tableGroupSet = new HashSet<>();//同一级的表组

		DataEntityPropertyCollection dps = dt.getProperties();
		int n = dps.size();
		for (int i = 0; i < n; i++) {
			IDataEntityProperty dp = dps.get(i);
			collectShardingConfig(dp, tableGroupSet, currentLevelShardingConfig, childList, isMock);
		}

		String pkField = dt.getPrimaryKey().getAlias();

		// 分表组
		String name = rootDT ? dt.getName().toLowerCase() : (parent.getName()+'.'+dt.getName().toLowerCase());
		// Each group becomes a table named alias_group, e.g. alias t_x with group L gives t_x_l,
		// which setAttr marks as a language table; every such config shares the name computed
		// above.
		for (String ext : tableGroupSet) {
			ShardingConfig extConfig = ShardingConfig.childrenTable(name, dt.getAlias()+'_'+ext.toLowerCase(), pkField, pkField, currentLevelShardingConfig, isMock);
			setAttr(extConfig);
			list.add(extConfig);
		}

		if (!childList.isEmpty()) {
			list.addAll(childList);
		}
	}

	public static void setAttr(ShardingConfig sc) {
		// Any other suffix is treated as a table group; both casts assume sc is a
		// ChildrenTableConfig.
		if (sc.getTable().endsWith("_l")) {
			((ChildrenTableConfig) sc).setLangTableConfig();
		} else {
			((ChildrenTableConfig) sc).setGroupTableConfig();
		}
	}

	static void collectBOTPShardingConfig(String entitynumber, List<ShardingConfig> ret, IDataEntityType dt, ShardingConfig rootConfig, boolean isMock) {
		try {
			// Nothing is added when there is no link set, no link items, or a blank tracker table
			// name.
			Object linkSet = getLinkSet.invoke(null, entitynumber);
			if (linkSet == null)
				return;

			ArrayList<Object> linkItems = (ArrayList<Object>) getItems.invoke(linkSet);
			if (linkItems == null || linkItems.isEmpty())
				return;

			String tc = (String) getTrackerTable.invoke(linkSet);
			if (tc == null || tc.trim().length() <= 0)
				return;

			tc = tc.trim().toLowerCase();
			// The tracker config is named "<entity>.track", uses the trimmed, lower-cased table,
			// and joins its FTBillId to the root's primary-key alias.
			ShardingConfig tcConfig = ShardingConfig.childrenTable(dt.getName().toLowerCase() + ".track", tc, "FTBillId", dt.getPrimaryKey().getAlias(), rootConfig, isMock);
			((ChildrenTableConfig) tcConfig).setTcTableConfig();

			String wb = (String) getWbSnapTable.invoke(linkSet);
			// The tracker config is added before the snapshot table is checked, so it is kept even
			// when no snapshot table is set.
			ret.add(tcConfig);
			if (wb == null || wb.trim().length() <= 0)
				return;
			wb = wb.trim().toLowerCase();
			// The snapshot config hangs off the tracker config, not the root, and joins on FID to
			// FID.
			ShardingConfig wbConfig = ShardingConfig.childrenTable(dt.getName().toLowerCase() + ".wb", wb, "FID", "FID", tcConfig, isMock);
			((ChildrenTableConfig) wbConfig).setWbTableConfig();
			ret.add(wbConfig);
		} catch (Exception e) {

			throw ExceptionUtil.wrap(e);
		}
	}

	public static void collectShardingConfig(IDataEntityProperty dp, Set<String> tableGroupSet, ShardingConfig currentLevelShardingConfig, List<ShardingConfig> childList, boolean isMock) {
		if (dp instanceof ICollectionProperty) {
			// A locale collection adds group "L", which merges with any field group named L into a
			// single table.
			if (dp instanceof DynamicLocaleProperty) {
				tableGroupSet.add("L");
			} else {
				IDataEntityType itemDT = ((ICollectionProperty) dp).getItemType();
				// Only entry types with a non-blank alias that are not marked db-ignore produce
				// tables.
				if (IEntryType.class.isAssignableFrom(itemDT.getClass()) && itemDT.getAlias() != null
					&& itemDT.getAlias().trim().length() > 0 && !itemDT.isDbIgnore()) {
					// 需要考虑链接分录
					Class<?> cls = itemDT.getClass();
					// A link entry becomes a single child config marked as a link table, and its
					// own properties are not walked.
					if (linkEntryType.isAssignableFrom(cls)) {
						//LinkEntryType
						String pkField = itemDT.getParent().getPrimaryKey().getAlias();//要获取外键的字段名字
						ShardingConfig children = ShardingConfig.childrenTable(currentLevelShardingConfig.getName() + '.' + itemDT.getName().toLowerCase(), itemDT.getAlias(), pkField, pkField, currentLevelShardingConfig, isMock);
						((ChildrenTableConfig) children).setLkTableConfig();
						childList.add(children);
					} else {
						// 普通分录递归收集下一层
						collectShardingConfig(itemDT, false, currentLevelShardingConfig, childList, isMock);
					}

				}
			}
		} else if (dp instanceof IComplexProperty || ORMUtil.isDbIgnoreRefBaseData(dp)) {
			//复合属性和忽略存储的基础资料引用不参与表组, 不需要处理
		} else {
			if (ORMUtil.isDbIgnore(dp)) {

			}
			// Group names are upper-cased into a set, so the same group written in any case on
			// several fields yields one table.
			String tableGroup = dp.getTableGroup();
			if (tableGroup != null && tableGroup.length() > 0) {
				tableGroupSet.add(tableGroup.toUpperCase());
			}
		}
	}

	static void collectRuntimeShardingConfig(String entitynumber, List<ShardingConfig> ret, boolean isMock) {
		try {

			// ret is passed in so the callee sees the configs collected so far. Returned configs
			// whose table exactly equals (case-sensitive) a table already in ret are removed, and
			// the rest are appended.
			Object invoke = getGroupTableConfigs.invoke(null, entitynumber, ret, isMock);
			if (invoke != null) {
				List<ShardingConfig> groupTableConfigs = (List<ShardingConfig>) invoke;
				if (!groupTableConfigs.isEmpty()) {
					// 去重,因为实体信息中可能存在相同的表组
					groupTableConfigs.removeIf(sc -> {
						for (ShardingConfig shardingConfig : ret) {
							if (shardingConfig.getTable().equals(sc.getTable())) {
								return true;
							}
						}
						return false;
					});
					if (!groupTableConfigs.isEmpty()) {
						ret.addAll(groupTableConfigs);
					}
				}
			}

		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	static void collectPrivacyShardingConfig(List<ShardingConfig> ret, boolean isMock) {
		// Candidates are gathered first, so privacy configs appended to ret in the second pass are
		// never examined themselves.
		List<ShardingConfig> trunkConfig = new ArrayList<>(3);

		ret.forEach(sc -> {
			if (sc instanceof MainTableConfig) {
				trunkConfig.add(sc);
			} else {
				// 收集分录(含分录的分录)和表组
				if (((ChildrenTableConfig)sc).isEntryTableConfig()
						|| ((ChildrenTableConfig)sc).isGroupTableConfig()) {
					trunkConfig.add(sc);
				}
			}
		});

		trunkConfig.forEach(sc -> {
			try {
				boolean isPrivacy = privacyQueryService.isTableHaveEncryptField(sc.getTable());
				if (isPrivacy) {
					String privacyTableName = privacyQueryService.getEncryptTableName(sc.getTable());
					String parentField;
					ShardingConfig parent = sc;
					//设置外键字段名字和父级配置
					if (sc instanceof MainTableConfig) {
						// The join field depends on depth: "fid" for the main table, "fentryid"
						// under a main parent, and "fdetailid" under a child parent.
						parentField = "fid";
					} else {
						ShardingConfig parentConfig = ((ChildrenTableConfig) sc).getParent();
						if (parentConfig instanceof MainTableConfig) { //Parent是主表
							parentField = "fentryid";
						} else { //Parent又是子表
							parentField = "fdetailid";
						}

						// 表组挂到父级上
						if (((ChildrenTableConfig) sc).isGroupTableConfig()) {
							parent = parentConfig;
						}
					}

					// 创建privacy配置
					ShardingConfig privacyConfig = ShardingConfig.childrenTable(sc.getName() + ".privacy", privacyTableName, "FbizId", parentField, parent, isMock);
					((ChildrenTableConfig) privacyConfig).setPrivacyTableConfig();
					ret.add(privacyConfig);
				}
			} catch (Exception e) {
				throw ExceptionUtil.wrap(e);
			}
		});
	}
}
