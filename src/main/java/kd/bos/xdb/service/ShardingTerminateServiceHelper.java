/*
 * Cleans up after a sharding, index-move, archive-move or unarchive-move task has been terminated,
 * by dropping the helper tables the process left behind and recording each step as progress. Each
 * public terminate method resolves the entity's database route and builds a MainProgress for the
 * task. It then runs its drops inside DB.__setupExtContextForUsingXdbTableManager, storing a
 * progress description after the steps. On any exception it passes TERMINATED and SUSPENDED to
 * setNextTaskstatus, publishes a failure operation log tagged with the progress type, and rethrows
 * the cause wrapped in a KDException. Sharding termination additionally disables the persisted
 * config and asks ShardingManager to reload it.
 */
package kd.bos.xdb.service;

import com.google.common.collect.Multimap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.progress.MainProgress;
import kd.bos.xdb.task.service.archivemove.ShardingArchiveMoveHelper;

public class ShardingTerminateServiceHelper {

	/**
	 * 物理分表终止，删除备份表、id映射表，中间表，并将分库分表配置的启用状态设置为false
	 */

	public static void dropShardingProcessTable(ShardTaskEntity taskEntity){
		// The task entity's entity number keys the config lookup, the ORM type (which supplies the
		// route) and the MainProgress, so all later steps act on the same entity.
		String entityNumber = taskEntity.getEntitynumber();
		ShardConfigEntity configEntity = ShardConfigRepository.get()
				.loadConfig(entityNumber);
		List<ShardingConfig> shardingConfigs = configEntity.toShardingConfigs(); // 最新分库分表配置
		IDataEntityType rootDT = ORMConfiguration.innerGetDataEntityType(entityNumber, null);
		DBRoute route = DBRoute.of(rootDT.getDBRouteKey());
		MainProgress sp = MainProgress.of(taskEntity.getId(), entityNumber, taskEntity.getProgresssign());
		try {
			DB.__setupExtContextForUsingXdbTableManager(route, false, () -> {
				TableManager tm = XDBConfig.getTableManager();
				sp.setProgressType("ShardingTerminal");
				// 获取中间表
				ShardingConfig mainShardingConfig = shardingConfigs.get(0);
				String mainTable = mainShardingConfig.getTable();
				String[] movingTables = tm.getMovingTable(mainTable);
				List<String> movingTabList = new ArrayList<>(Arrays.asList(movingTables));
				// 删除备份表、原型表、原始表
				for (ShardingConfig sc : shardingConfigs) {
					dropShardingTables(route, sc, tm, sp);
				}
				// 删除中间表
				sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingTerminateServiceHelper_0",
						"Delete Intermediate Table", new Object[0]));
				// Each store(true) persists the current description, so a failure leaves the last
				// completed step visible in the progress record.
				sp.store(true);
				for (String movingTable : movingTabList) {
					ActionUtil.dropTable(route, movingTable);
					tm.removeCahce(movingTable);
					sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingTerminateServiceHelper_1",
							"Drop Intermediate Table: {0}", new Object[] {movingTable}));
					sp.store(true);
				}
				sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionEnableDataMove_8",
						"Drop Sub-table Intermediate Table", new Object[0]));
				sp.store(true);
				Multimap<ShardingConfig, ShardingConfig> multimap = XDBManagerUtil.getGroupConfigs(shardingConfigs);
				Map<ShardingConfig, Collection<ShardingConfig>> map = multimap.asMap();
				// For every grouped config that is not the main table, the sub-table's
				// intermediate tables are derived from the main ones by moving index. For example,
				// main moving tables with indices 1 and 2 make each sub-table drop its own index 1
				// and 2 moving tables.
				for (Map.Entry<ShardingConfig, Collection<ShardingConfig>> entry : map.entrySet()) {
					ShardingConfig key = entry.getKey();
					if (key instanceof MainTableConfig) {
						continue;
					}
					for (String movingTable : movingTabList) {
						TableName entryTN = TableName.of(movingTable);
						String subMovingTable = TableName.of(key.getTable()).getMovingTable(entryTN.getMovingIndex());
						ActionUtil.dropTable(route, subMovingTable);
						tm.removeCahce(subMovingTable);
					}
				}
				// 关闭配置启用状态
				for (ShardingConfig shardingConfig : shardingConfigs) {
					// setEnabled only changes the in-memory configs. The stored status is switched
					// from its current value to DISABLE by setConfigstatus, and
					// notifyReloadShardingConfig then signals a reload for this entity.
					shardingConfig.setEnabled(false);
				}
				ShardConfigRepository.get().setConfigstatus(configEntity.getId(), configEntity.getConfigstatus(), ShardConfigStatusEnum.DISABLE);
				ShardingManager.get().notifyReloadShardingConfig(entityNumber);
				sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingTerminateServiceHelper_2",
						"Migration is complete", new Object[0]));
				sp.store(true);
				return null;
			});
		}catch (Exception e){
			//若迁移终止失败，则任务状态待处理，优先级为暂停，并推送消息
			ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(),ShardTaskStatusEnum.TERMINATED,ShardTaskStatusEnum.SUSPENDED);
			ShardLogPublish.get().publishOperationLog(taskEntity.getId(),taskEntity.getEntitynumber(),"ShardingTerminal Failed",sp.getProgressType());
			throw new KDException(BosErrorCode.bOS, e);
		}
	}
	/**
	 * Drops the prototype and original-snapshot tables for any config. The map and PK tables are
	 * dropped only for the main table config, and the shard tables come from the table manager
	 * after its cache for the table is cleared. Only the prototype drop gets a progress line among
	 * the first two drops. A failed drop propagates as SQLException to the caller's catch.
	 */
	public static void dropShardingTables(DBRoute route, ShardingConfig shardingConfig, TableManager tm,
			MainProgress sp) throws SQLException {
		String tableName = shardingConfig.getTable();
		TableName tn = TableName.of(tableName);
		ActionUtil.dropTable(route, tn.getPrototypeTable());
		ActionUtil.dropTable(route, tn.getOriginalsnapTable());
		sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_0", "Drop Prototype Table: {0}",
				new Object[] {tn.getPrototypeTable()}));
		sp.store(true);
		// Only the main table config owns the id map and PK tables, so sub-table configs skip
		// them.
		if (shardingConfig instanceof MainTableConfig) {
			ActionUtil.dropTable(route, tn.getMapTable());
			sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_1", "Drop Map Table: {0}",
					new Object[] {tn.getMapTable()}));
			sp.store(true);
			ActionUtil.dropTable(route, tn.getPKTable());
			sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_2", "Drop Pk Table: {0}",
					new Object[] {tn.getPKTable()}));
			sp.store(true);
		}
		tm.clearCahce(tableName);
		// Each shard table returned by the table manager is dropped on the same route, with one
		// progress line per table.
		for (String shardingTable : tm.getShardingTable(tableName)) {
			ActionUtil.dropTable(route, shardingTable);
			sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_3", "Drop Shard Table: {0}",
					new Object[] {shardingTable}));
			sp.store(true);
		}
	}

	/**
	 * 物理移位终止，删除中间表，id映射表
	 */

	public static void dropMoveIndexProcessTable(ShardTaskEntity taskEntity){
		String entityNumber = taskEntity.getEntitynumber();
		ShardConfigEntity configEntity = ShardConfigRepository.get()
				.loadConfig(entityNumber);
		List<ShardingConfig> shardingConfigs = configEntity.toShardingConfigs(); // 最新分库分表配置
		IDataEntityType rootDT = ORMConfiguration.innerGetDataEntityType(entityNumber, null);
		DBRoute route = DBRoute.of(rootDT.getDBRouteKey());
		MainProgress sp = MainProgress.of(taskEntity.getId(), entityNumber, taskEntity.getProgresssign());
		try {
			// Unlike sharding termination, this path leaves the sharding config and its enabled
			// state untouched; it only removes intermediate and PK temp tables.
			DB.__setupExtContextForUsingXdbTableManager(route, false, () -> {
				TableManager tm = XDBConfig.getTableManager();
				sp.setProgressType("MoveIndexTerminal");
				// 获取中间表
				ShardingConfig mainShardingConfig = shardingConfigs.get(0);
				String mainTable = mainShardingConfig.getTable();
				TableName tn = TableName.of(mainTable);
				String[] movingTables = tm.getMovingTable(mainTable);
				List<String> movingTabList = new ArrayList<>(Arrays.asList(movingTables));
				// 没有找到中间表时，删除索引为-1的中间表
				sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingTerminateServiceHelper_0",
						"Drop Intermediate Table", new Object[0]));
				sp.store(true);
				// With no moving table listed, the moving table for index -1 is dropped instead,
				// so the intermediate table is still removed even though the table manager did not
				// report it.
				if (movingTabList.isEmpty()) {
					String movingTable = tn.getMovingTable(-1L);
					deleteWithSetProgress(sp, route, movingTable, tm);
				}
				// 删除中间表
				else {
					for (String movingTable : movingTabList) {
						deleteWithSetProgress(sp, route, movingTable, tm);
					}
				}
				MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getConfigByEntity(taskEntity.getEntitynumber());
				// The PK temp table is dropped on every archive route plus the entity's own route;
				// add puts that route into the set returned by getAllArchiveRoutes before the
				// loop. The cache entry is removed before each drop, so a lookup cannot reuse a
				// stale entry for the dropped table.
				Set<String> allShardRoutes = mainConfig.getOptions().getIndexRoute().getAllArchiveRoutes();
				allShardRoutes.add(route.getRouteKey());
				for (String routeStr : allShardRoutes) {
					// 先清理缓存
					tm.removeCahce(tn.getPKTempTable());
					ActionUtil.dropTable(DBRoute.of(routeStr), tn.getPKTempTable());
				}
				// One progress line is stored for the PK temp table after all routes are done, not
				// one per route.
				sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_4", "Drop Pktp Table: {0}",
						new Object[] {tn.getPKTempTable()}));
				sp.store(true);
				sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingTerminateServiceHelper_2",
						"Migration is complete", new Object[0]));
				sp.store(true);
				return null;
			});
		}catch (Exception e){
			//若迁移终止失败，则任务状态待处理，优先级为暂停，并推送消息
			ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(),ShardTaskStatusEnum.TERMINATED,ShardTaskStatusEnum.SUSPENDED);
			ShardLogPublish.get().publishOperationLog(taskEntity.getId(),taskEntity.getEntitynumber(),"MoveIndexTerminal Failed",sp.getProgressType());
			throw new KDException(BosErrorCode.bOS, e);
		}
	}
	
	/**
	 * Drops one intermediate table, evicts it from the given table manager's cache and stores a
	 * progress line.
	 */
	private static void deleteWithSetProgress(MainProgress sp, DBRoute route, String movingTable, TableManager tm) {
		ActionUtil.dropTable(route, movingTable);
		tm.removeCahce(movingTable);
		sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingTerminateServiceHelper_1",
				"Drop Intermediate Table: {0}", new Object[] {movingTable}));
		sp.store(true);
	}

	/***
	 * 归档移动终止
	 */
	public static void dropArchiveMoveProcessTable(ShardTaskEntity taskEntity){
		String entityNumber = taskEntity.getEntitynumber();
		IDataEntityType rootDT = ORMConfiguration.innerGetDataEntityType(entityNumber, null);
		DBRoute route = DBRoute.of(rootDT.getDBRouteKey());
		MainProgress mp = MainProgress.of(taskEntity.getId(), entityNumber, taskEntity.getProgresssign());
		try{
			// Target-route shard tables are dropped first, then the helper removes meta tables. A
			// failure in either skips the remaining steps and goes to the catch block.
			DB.__setupExtContextForUsingXdbTableManager(route, false,()-> {
				mp.setProgressType("ArchiveMoveTerminal");
				//删除目标库分表
				dropTargetRouteTable(taskEntity,mp);
				//删除元信息
				ShardingArchiveMoveHelper.dropShardingDatabaseMetaTableForTerminate(taskEntity,mp);
				// The archive-route prototype line is written after the helper returns; unarchive
				// termination has no such line.
				mp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingTerminateServiceHelper_3",
						"Drop archive DB route prototype table", new Object[0]));
				mp.store(true);
				mp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingTerminateServiceHelper_2",
						"Migration is complete", new Object[0]));
				mp.store(true);
				return null;
			});
		}catch (Exception e){
			//若迁移终止失败，则任务状态待处理，优先级为暂停，并推送消息
			ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(),ShardTaskStatusEnum.TERMINATED,ShardTaskStatusEnum.SUSPENDED);
			ShardLogPublish.get().publishOperationLog(taskEntity.getId(),taskEntity.getEntitynumber(),"ArchiveMoveTerminal Failed",mp.getProgressType());
			throw new KDException(BosErrorCode.bOS, e);
		}
	}

	//删除分库目标库中已存在的分表
	public static void dropTargetRouteTable(ShardTaskEntity taskEntity,MainProgress mp){
		List<ShardProgressEntity> shardProgressEntities = ShardProgressRepository.get().loadProgressList(taskEntity.getId());

		for (ShardProgressEntity shardProgressEntity:shardProgressEntities){
			DBRoute targetRoute = DBRoute.of(shardProgressEntity.getTargetRoute());
			String shardTable = shardProgressEntity.getShardTable();

			// The existence check keeps a repeat call after a partial failure from trying to drop
			// tables that were already removed.
			if(DB.exitsTableForManager(targetRoute,shardTable)){
				ActionUtil.dropTable(targetRoute,shardTable);
				mp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingTerminateServiceHelper_5",
						"Drop sharding table {0}, sharding route {1}", new Object[] {shardTable, targetRoute}));
				mp.store(true);
			}
		}

	}


	//反归档移动终止
	public static void dropUnArchiveMoveProcessTable(ShardTaskEntity taskEntity){
		String entityNumber = taskEntity.getEntitynumber();
		IDataEntityType rootDT = ORMConfiguration.innerGetDataEntityType(entityNumber, null);
		DBRoute route = DBRoute.of(rootDT.getDBRouteKey());
		MainProgress mp = MainProgress.of(taskEntity.getId(), entityNumber, taskEntity.getProgresssign());
		try{
			// Runs the same steps as archive-move termination, dropping target-route shard tables
			// and then meta tables, but stores only the completion message afterwards.
			DB.__setupExtContextForUsingXdbTableManager(route, false,()-> {
				mp.setProgressType("UnArchiveMoveTerminal");
				// 删除目标库分表
				dropTargetRouteTable(taskEntity,mp);
				//删除元信息
			ShardingArchiveMoveHelper.dropShardingDatabaseMetaTableForTerminate(taskEntity,mp);
			mp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingTerminateServiceHelper_2",
					"Migration is complete", new Object[0]));
			mp.store(true);
			return null;
		});
		}catch (Exception e){
			//若迁移终止失败，则任务状态待处理，优先级为暂停，并推送消息
			ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(),ShardTaskStatusEnum.TERMINATED,ShardTaskStatusEnum.SUSPENDED);
			ShardLogPublish.get().publishOperationLog(taskEntity.getId(),taskEntity.getEntitynumber(),"UnArchiveMoveTerminal Failed",mp.getProgressType());
			throw new KDException(BosErrorCode.bOS, e);
		}
	}

}
