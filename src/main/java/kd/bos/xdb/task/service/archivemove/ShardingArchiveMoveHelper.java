/*
 * Static helpers that manage the metadata tables used when archiving shards for a main table: the
 * RT table mapping findex to froute, the PK table, and prototype tables. Every statement is
 * wrapped with NoShardingHint and converted to the route's dialect by KSQL. The create helpers and
 * insertShardArchiKanban act only for SHARDARCHIVE tasks. dropShardingDatabaseMetaTable is the
 * cleanup step: it uses countShardingIndexRoute to choose between dropping a route's tables and
 * deletePkData to clear only that route's index rows.
 */
package kd.bos.xdb.task.service.archivemove;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardArchiEntity;
import kd.bos.xdb.entity.ShardArchiKanbanEntity;
import kd.bos.xdb.entity.ShardArchiRouteEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.repository.ShardArchiKanbanRepository;
import kd.bos.xdb.repository.ShardArchiRepository;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.MainProgress;

public class ShardingArchiveMoveHelper {

	/**
	 * Removes every RT-table row for the given index on dbRoute, whatever route those rows name.
	 */
	public static void deleteShardingIndexRoute(long shardingIndex, String mainTable, DBRoute dbRoute) {
		String deleteShardingIndexRouteSQL = KSQL.dialect(NoShardingHint.genNoShardingSQL("delete from "
				+ TableName.of(mainTable).getRTTable() + " where findex = ? "));
		DB.execute(dbRoute, deleteShardingIndexRouteSQL, new Object[] { shardingIndex });
	}

	public static void insertShardingIndexRoute(long shardingIndex, String route, String mainTable, DBRoute dbRoute) {
		String insertShardingIndexRouteSQL = KSQL.dialect(NoShardingHint.genNoShardingSQL("insert into "
				+ TableName.of(mainTable).getRTTable() + "(findex,froute) values (?,?)"));
		DB.execute(dbRoute, insertShardingIndexRouteSQL, new Object[] { shardingIndex, route });
	}

	/**
	 * Returns 0 when the RT table does not exist on curRoute or the count query yields no row.
	 * Otherwise it returns how many indexes still point at shardingRoute.
	 */
	public static long countShardingIndexRoute(String shardingRoute, String mainTable, DBRoute curRoute) {
		String rtTable = TableName.of(mainTable).getRTTable();
		if (DB.exitsTableForManager(curRoute, rtTable)) {
			String countShardingIndexRouteSQL = KSQL.dialect(NoShardingHint.genNoShardingSQL("select count(1) from "
					+ rtTable + " where froute = ? "));
			return DB.query(curRoute, countShardingIndexRouteSQL, new Object[] { shardingRoute }, rs -> {
				if (rs.next()) {
					return rs.getLong(1);
				}
				return 0L;
			});
		} else {
			return 0L;
		}
	}
	
	/**
	 * Works on the sharding route's own database, built with DBRoute.of(shardingRoute), and does
	 * nothing when its PK table is absent there.
	 */
	public static void deletePkData(String shardingRoute, long index, String mainTable) {
		DBRoute route = DBRoute.of(shardingRoute);
		String pkTable = TableName.of(mainTable).getPKTable();
		if (DB.exitsTableForManager(route, pkTable)) {
			String deletePkDataSQL = KSQL.dialect(NoShardingHint.genNoShardingSQL("delete from " + pkTable
					+ " where findex = ? "));
			DB.execute(route, deletePkDataSQL, new Object[] { index });
		}
	}

	// 创建原型表和快速索引表
	public static void createShardingDatabaseMetaTable(ShardTaskEntity taskEntity, Configuration configuration,
			MainProgress mainProgress) throws SQLException {
		// The target routes are collected into a set, so a route shared by several archive entries
		// is set up once. Existence checks make a repeated call skip the tables that are already
		// there.
		if (ShardTaskTypeEnum.SHARDARCHIVE == taskEntity.getTasktype()) {
			List<ShardArchiRouteEntity> shardArchiRouteEntities = configuration.getShardArchiRouteEntities();

			Set<String> targetRouteSet = shardArchiRouteEntities.stream().map(ShardArchiRouteEntity::getTargetRoute).collect(Collectors.toSet());
			TableManager tm = XDBConfig.getTableManager();
			for (String targetRoute : targetRouteSet) {
				
				// 根据配置的分表策略创建
				for(int seq = 0; seq < configuration.getShardingConfigs().size(); seq++) {
					ShardingConfig sc = configuration.getShardingConfigs().get(seq);
					String prototypeTable = TableName.of(sc.getTable()).getPrototypeTable();
					if(!DB.exitsTableForManager(DBRoute.of(targetRoute), prototypeTable)) {
						// Copies the prototype table's definition from the current ext-context
						// route into the target route under the same name.
						tm.createCrossTable(ExtContext.get().getDBRoute(), prototypeTable, targetRoute, prototypeTable);
						mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingCrossMoveSrvice_1", "Create prototype table {1} in target database {0}",
								new Object[] { targetRoute, prototypeTable }));
						// Progress is stored after each table is created, so the description
						// reflects the last table made.
						mainProgress.store(true);
					}
				}
				
				
				String pkTable = TableName.of(configuration.getMainTable()).getPKTable();
				if (!DB.exitsTableForManager(DBRoute.of(targetRoute), pkTable)) {
					// The PK table takes its key type from the task's entity number, and its data
					// rows range and index definitions from the main sharding config.
					tm.createPKTable(targetRoute, pkTable, XDBManagerUtil.getPkTypeEnum(taskEntity.getEntitynumber()),
							configuration.getMainShardingConfig().getOptions().getDataRowsRange(), configuration.getMainShardingConfig().getOptions().getIndexDefines());
					mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingCrossMoveSrvice_9",
							"Create fast index table {1} in target database {0}", new Object[] { targetRoute, pkTable }));
					mainProgress.store(true);
				}
			}
		}
	}

	public static void createRTTable(ShardTaskEntity taskEntity, String mainTable) throws SQLException {
		if (ShardTaskTypeEnum.SHARDARCHIVE == taskEntity.getTasktype()) {
			TableManager tm = XDBConfig.getTableManager();
			TableName mainTN = TableName.of(mainTable);
			// Checked and created through the table manager's own route rather than a target
			// route, and only when missing.
			if (!tm.existTable(mainTN.getRTTable())) {
				tm.createRTTable(mainTN.getRTTable());
			}
		}
	}

	public static void insertShardArchiKanban(ShardTaskEntity taskEntity) {
		if (ShardTaskTypeEnum.SHARDARCHIVE == taskEntity.getTasktype()) {
			ShardArchiKanbanRepository kanbanRepository = ShardArchiKanbanRepository.get();
			String entityNumber = taskEntity.getEntitynumber();
			ShardArchiKanbanEntity kanbanEntity = kanbanRepository.loadShardArchiKanban(entityNumber);
			// When the entity has no kanban yet, one is inserted from the archive config loaded by
			// the task's configid and then reloaded. updateDate runs in both cases.
			if (kanbanEntity == null) {
				ShardArchiEntity archiEntity = ShardArchiRepository.get().loadShardArchi(taskEntity.getConfigid());
				kanbanRepository.insertShardArchiKanban(entityNumber, archiEntity.getConfigId(),
						archiEntity.getId());
				kanbanEntity = kanbanRepository.loadShardArchiKanban(entityNumber);
			}
			kanbanRepository.updateDate(kanbanEntity.getId());
		}
	}

	public static void dropShardingDatabaseMetaTableForTerminate(ShardTaskEntity taskEntity, MainProgress mainProgress) {
		// Rebuilds the configuration from the task entity and cleans up in terminate mode, which
		// targets the target routes.
		Configuration configuration = new Configuration(taskEntity);
		dropShardingDatabaseMetaTable(configuration, mainProgress, true);
	}

	public static void dropShardingDatabaseMetaTable(Configuration configuration, MainProgress mainProgress, boolean isTerminate) {

		List<ShardArchiRouteEntity> shardArchiRouteEntities = configuration.getShardArchiRouteEntities();

		// route map
		Set<String> pendingDropMetaRouteSet = new HashSet<>(10);
		// Maps each route to every index that uses it, keeping duplicates, for the row-level
		// deletion in the else branch.
		Map<String, List<Long>> routeIndexMap = new HashMap<>();

		for (ShardArchiRouteEntity archiRouteEntity : shardArchiRouteEntities) {
			// When isTerminate is true the target routes are cleaned; otherwise the original
			// routes are.
			String pendingRoute = isTerminate ? archiRouteEntity.getTargetRoute() : archiRouteEntity.getOriginalRoute();
			pendingDropMetaRouteSet.add(pendingRoute);
			List<Long> routeIndexList = routeIndexMap.get(pendingRoute);
			if (null == routeIndexList) {
				routeIndexList = new ArrayList<>(10);
				routeIndexMap.put(pendingRoute, routeIndexList);
			}
			routeIndexList.add(archiRouteEntity.getIndex());
		}

		TableName mainTN = TableName.of(configuration.getMainTable());
		DBRoute curRoute = configuration.getRoute();
		for (String pendingRoute : pendingDropMetaRouteSet) {
			// Tables are dropped only on a route other than the current one that no RT row still
			// names. Example: route r1 with indexes 1 and 2 loses its PK and prototype tables if
			// the count for r1 is 0. If one RT row still names r1, only the PK rows for indexes 1
			// and 2 are deleted.
			if (!pendingRoute.equalsIgnoreCase(curRoute.getRouteKey())
					&& countShardingIndexRoute(pendingRoute, configuration.getMainTable(), curRoute) == 0) {
				if (DB.exitsTableForManager(DBRoute.of(pendingRoute), mainTN.getPKTable())) {
					ActionUtil.dropTable(DBRoute.of(pendingRoute), mainTN.getPKTable());
					mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_12",
							"Drop sharding database pk table, sharding route:", new Object[] { pendingRoute }));
					mainProgress.store(true);
				}
				// 删除原型表
				List<ShardingConfig> shardingConfigs = configuration.getShardingConfigs();
				// Drops the prototype table of every configured sharding table, not just the main
				// table's.
				for(ShardingConfig sc : shardingConfigs) {
					String prototypeTable = TableName.of(sc.getTable()).getPrototypeTable();
					if (DB.exitsTableForManager(DBRoute.of(pendingRoute), prototypeTable)) {
						ActionUtil.dropTable(DBRoute.of(pendingRoute), prototypeTable);
						mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_13", "Drop sharding database prototype table {0} , sharding route {1} ",
								new Object[] { prototypeTable, pendingRoute }));
						mainProgress.store(true);
					}
				}
			} else {
				// 删除快速索引表中的数据
				List<Long> routeIndexList = routeIndexMap.get(pendingRoute);
				// Reached for the current route or a route still named in the RT table. Its tables
				// stay, and only the rows of its own indexes are removed from its PK table,
				// storing progress after each index.
				for (long index : routeIndexList) {
					deletePkData(pendingRoute, index, configuration.getMainTable());
					mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_11",
							"Delete data in original database pk table, sharding findex：{0} , sharding route {1}",
							new Object[] { index, pendingRoute }));
					mainProgress.store(true);
				}
			}
		}
	}

}
