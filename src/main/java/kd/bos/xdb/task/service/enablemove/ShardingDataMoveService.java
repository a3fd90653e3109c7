/*
 * Drives the data-move node of a sharding task. It prepares the tables of the secondary sharding
 * configs and the PK index table, then records the progress mode and total. Next it runs every
 * unexecuted shard progress record as EnableMove work. If the task was not paused, it checks that
 * all shard records are closed, drops the intermediate tables, may back up the original tables,
 * and marks the migration complete. configuration, tm, mainProgress and taskEntity come from
 * MoveServiceAbst and are shared across these steps.
 */
package kd.bos.xdb.task.service.enablemove;

import java.text.MessageFormat;
import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.service.MoveServiceAbst;
import kd.bos.xdb.task.service.WorkType;

public final class ShardingDataMoveService extends MoveServiceAbst {

	public ShardingDataMoveService(ShardTaskEntity taskEntity, Configuration configuration) {
		super(taskEntity, configuration, ShardTaskNodeEnum.DATAMOVE);
	}

	/**
	 * Returns true when the task was paused, so later steps are skipped. Returns false when
	 * migration finished.
	 */
	@Override
	public boolean doSharding() throws Exception {
		// 在数据迁移之前把其他分表配置的表准备好
		for (ShardingConfig sc : configuration.getShardingConfigs()) {
			// This is a reference comparison, so only the exact object returned as the main config
			// is skipped.
			if (sc == configuration.getMainShardingConfig()) {
				// 主配置跳过
				continue;
			}

			// 确保表信息已经被TableManager准备好了
			sc.getShardingStrategy().ensureTableInited();
		}

		boolean useIndexPK = configuration.getMainShardingConfig().isIndexPK();
		TableName mainTN = TableName.of(configuration.getMainTable());

		// The PK table is created only when the main config uses an index PK and the table does
		// not exist yet. Because of the existence check, a rerun of this node does not try to
		// create it twice.
		if (useIndexPK && !tm.existTable(mainTN.getPKTable())) {

			tm.createPKTable(ExtContext.get().getDBRoute(), mainTN.getPKTable(),
					XDBManagerUtil.getPkTypeEnum(taskEntity.getEntitynumber()),
					configuration.getMainShardingConfig().getOptions().getDataRowsRange(),
					configuration.getMainShardingConfig().getOptions().getIndexDefines());
		}

		// 并行或串行转数据
		if (ShardTaskConfig.isEnableMovingParallel()) {
			mainProgress.setProgressDesc_1(
					BosRes.get("bos-xdb-manager", "DataMove_1", "Migrate Data in Parallel", new Object[0]));
		} else {
			mainProgress.setProgressDesc_1(
					BosRes.get("bos-xdb-manager", "DataMove_2", "Serial Migration of Data", new Object[0]));
		}
		// The total comes from the task entity and is persisted together with the mode description
		// by the store call below.
		mainProgress.setTotalRecord(taskEntity.getTotalRecord());
		mainProgress.store(true);

		// 获取未执行任务的进度
		List<ShardProgressEntity> shardProgressEntities = ShardProgressRepository.get()
				.loadUnexecutedProgressList(taskEntity.getId(), null);
		// An empty list can still leave shard records that are not closed. In that case the method
		// throws rather than go on to drop intermediate tables under unfinished work.
		if (shardProgressEntities.isEmpty()) {

			if (ShardProgressRepository.get().countProgressUnclosed(taskEntity.getId()) > 0) {
				throw ExceptionUtil.wrap(BosRes.get("bos-xdb-manager", "DataMove_3",
						"There are outstanding parallel migration task", new Object[0]));
			}

			XDBManagerUtil.logInfo(
					MessageFormat.format("ShardTaskMovingHandler datamove doDataMoving end,entitynumber:{0}, taskId:{1}, progressCount:{2}",
							taskEntity.getEntitynumber(), taskEntity.getId(), shardProgressEntities.size()));
		} else {
			// 执行转数据任务，获取任务组，有任务数量进行任务执行
			executeProgressTasks(shardProgressEntities, WorkType.EnableMove, "XDB-MoveParallelThread-");
		}

		// The pause check comes after the workers return. Returning true here keeps the
		// intermediate tables, so a resumed run still has them.
		if (handleTaskPaused("ShardingDataMoveService", BosRes.get("bos-xdb-manager",
				"ShardActionDisableDataMove_0", "Task Paused", new Object[0]))) {
			return true;
		}

		// 发现任务组未关闭，则抛出异常
		checkTaskClosed(BosRes.get("bos-xdb-manager", "DataMove_3", "There are outstanding parallel migration task", new Object[0]));

		// The header-table drop returns the moving table names, which are then used to drop the
		// matching sub-table intermediates.
		String[] movingTables = dropHeaderMovingTables("ShardActionEnableDataMove_7",
				"Drop Header Intermediate Table");
		dropSubMovingTables(movingTables, "ShardActionEnableDataMove_8", "Drop Sub-table Intermediate Table");

		// 备份原表，以备有问题需要恢复数据
		if (ShardTaskConfig.isEnableMovingBackup() && taskEntity.getTasktype() != ShardTaskTypeEnum.SHARDENABLE_LOG) {
			// 日志分表转换不备份
			backupOriginalTables();
		}

		// 数据同步全部完成
		mainProgress.setProgressDesc_1(
				BosRes.get("bos-xdb-manager", "DataMove_4", "Data Migration Complete", new Object[0]));
		mainProgress.store(true);
		// False tells the caller this node completed rather than paused.
		return false;
	}

}
