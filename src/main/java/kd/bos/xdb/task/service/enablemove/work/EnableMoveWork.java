/*
 * Migrates the rows of one shard, described by a single progress record. It first claims the
 * record as executing and resumes from the PK stored in subProgress, if there is one. It creates
 * any missing sharding tables for every config and runs a reader/writer task group. The group's
 * final state then decides the outcome: failure marks the record failed and throws, a pause marks
 * it suspended and returns true, an interrupt returns false, and otherwise the record is marked
 * successful. createReader and createWriter are hooks that subclasses can replace.
 */
package kd.bos.xdb.task.service.enablemove.work;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import kd.bos.bundle.BosRes;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.SubProgress;
import kd.bos.xdb.task.service.IWork;
import kd.bos.xdb.task.service.enablemove.reader.DataMoveReader;
import kd.bos.xdb.task.service.enablemove.writer.DataMoveWriter;
import kd.bos.xdb.taskgroup.Reader;
import kd.bos.xdb.taskgroup.TaskGroupExecutor;
import kd.bos.xdb.taskgroup.Writer;
import kd.bos.xdb.taskgroup.communication.Communication;
import kd.bos.xdb.taskgroup.enums.State;

public class EnableMoveWork implements IWork {

	protected ShardProgressEntity progressEntity;
	protected ShardTaskEntity taskEntity;
	protected Configuration configuration;
	protected SubProgress subProgress;

	/**
	 * Holds the last PK already moved, or null to start from the beginning. doWork sets it before
	 * createReader runs, so the reader sees the resume point.
	 */
	protected Object prePk = null;

	public EnableMoveWork(ShardProgressEntity progressEntity, ShardTaskEntity taskEntity, Configuration configuration, SubProgress subProgress) {
		this.progressEntity = progressEntity;
		this.taskEntity = taskEntity;
		this.configuration = configuration;
		this.subProgress = subProgress;
	}

	/**
	 * Returns true only when the task group paused. It returns false when the shard finished, when
	 * the thread was interrupted, or when the record could not be claimed. Any failure throws.
	 */
	@Override
	public boolean doWork() throws Exception {
		XDBManagerUtil.logInfo(
				MessageFormat.format("ShardTaskMovingHandler EnableMoveWork begin,entitynumber:{0}, shardTable:{1}, taskId:{2}, progressId:{3}",
						taskEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(), progressEntity.getId()));
		// Checking the interrupt before any database update keeps a cancelled thread from claiming
		// the record.
		if (Thread.currentThread().isInterrupted()) {
			XDBManagerUtil.logInfo(
					MessageFormat.format("ShardTaskMovingHandler EnableMoveWork interrupted,entitynumber:{0}, shardTable:{1}, taskId:{2}, progressId:{3}",
							taskEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(), progressEntity.getId()));
			return false;
		}
		// Both handles close before updateProgressSuccess runs at the end, so that final update
		// runs outside them.
		try (TXHandle tx = TX.notSupported("EnableMoveWork.doWork");
				DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {

			int c = ShardProgressRepository.get().updateExecuting(progressEntity.getId());
			// A count of zero means the record was not switched to executing, so this worker
			// leaves it untouched and returns without marking it failed or successful.
			if (c <= 0) {
				XDBManagerUtil.logInfo(
						MessageFormat.format("ShardTaskMovingHandler EnableMoveWork updateExecuting error,entitynumber:{0}, shardTable:{1},taskId:{2}, progressId:{3}",
								taskEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(), progressEntity.getId()));
				return false;
			}
			boolean isContinue = false;
			// A non-null toPk means an earlier run stopped partway through this shard. That PK
			// becomes prePk, and the description switches to the "continue" text that shows it.
			if (subProgress.getToPk() != null) {
				prePk = subProgress.getToPk();
				isContinue = true;
			}
			if (isContinue) {
				subProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "DataMoveCallableMove_1",
						"Continue to migrate shards, index: {0}, header pks: {1}, lastPk: {2}",
						new Object[] { progressEntity.getShardIndex(), progressEntity.getShardTotalRecord(), prePk }));
			} else {
				subProgress.setProgressDesc_1(
						BosRes.get("bos-xdb-manager", "DataMoveCallableMove_2", "Start migrating shards, index: {0}, header pks: {1}",
								new Object[] { progressEntity.getShardIndex(), progressEntity.getShardTotalRecord() }));
			}

			subProgress.store();

			TableManager tm = XDBConfig.getTableManager();
			// 确保分表已经被创建
			for (ShardingConfig sc : configuration.getShardingConfigs()) {
				TableName entryTN = TableName.of(sc.getTable());
				String shardingTable = entryTN.getShardingTable(progressEntity.getShardIndex());
				if (!tm.existTable(shardingTable)) {
					tm.createShardingTable(shardingTable, progressEntity.getShardIndex());
				}
			}

			// The reader is built after prePk is set, so a resumed run passes the stored PK on.
			Reader pkReader = createReader();
			Writer pkWriter = createWriter();
			Communication runnerCommunication = new Communication();
			// The group is tagged "MOVE#" plus the shard table, the same tag the operation logs
			// below use.
			TaskGroupExecutor pkGroupExecutor = TaskGroupExecutor.taskGroup(pkWriter, pkReader, configuration,
					runnerCommunication, "MOVE#" + progressEntity.getShardTable());

			// 启动任务组执行转数据
			pkGroupExecutor.doStart();

			// 任务执行错误
			if (runnerCommunication.getState() == State.FAILED) {
				StringWriter sw = new StringWriter();
				runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));
				String error = MessageFormat.format(
						"ShardTaskMovingHandler EnableMoveWork stateReturnFailed,entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}, errorinfo:{4}",
						progressEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(),
						progressEntity.getId(), sw.toString());

				XDBManagerUtil.logError(error, runnerCommunication.getThrowable());
				ShardLogPublish.get().publishOperationLog(progressEntity.getId(), progressEntity.getEntitynumber(), error,
						"MOVE#" + progressEntity.getShardTable());

				// 抛出错误运行时异常，抛错标识子任务失败
				throw ExceptionUtil.asRuntimeException(sw.toString(), runnerCommunication.getThrowable());
			}

			// 任务暂停
			if (runnerCommunication.getState() == State.PAUSED) {
				// The record is marked suspended instead of successful, and the early return skips
				// updateProgressSuccess.
				ShardProgressRepository.get().setProgressSuspended(progressEntity.getId());
				ShardLogPublish.get().publishOperationLog(progressEntity.getId(), progressEntity.getEntitynumber(),
						BosRes.get("bos-xdb-manager", "DataMoveWork_2", "Task paused, index:{0}",
								new Object[] { progressEntity.getShardIndex() }),
						"MOVE#" + progressEntity.getShardTable());

				XDBManagerUtil.logInfo(
						MessageFormat.format(
								"ShardTaskMovingHandler EnableMoveWork paused,entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}",
								progressEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(),
								progressEntity.getId()));
				return true;
			}

			// 线程中断
			if (Thread.currentThread().isInterrupted()) {
				XDBManagerUtil.logInfo(
						MessageFormat.format(
								"ShardTaskMovingHandler EnableMoveWork interrupted,entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}",
								taskEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(),
								progressEntity.getId()));
				return false;
			}

			// 子任务完成
			subProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "DataMoveWork_3",
					"Shard migration completed, index:{0}", new Object[] { progressEntity.getShardIndex() }));
			// The SQL text is cleared from the sub-progress before the completion message is
			// stored.
			subProgress.setExecSql(null);
			subProgress.store();
		} catch (Throwable e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String runtimeException = sw.toString();
			XDBManagerUtil.logError(MessageFormat.format(
					"ShardTaskMovingHandler EnableMoveWork error, entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}, errorinfo:{4}",
					taskEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(), progressEntity.getId(),
					runtimeException), e);

			// 抛出错误运行时异常，抛错标识子任务失败
			ShardProgressRepository.get().setProgressFailedByTaskId(progressEntity.getId());
			throw ExceptionUtil.asRuntimeException(runtimeException, e);

		}
		// This line is reached only when the try block completes without returning, that is, when
		// the group neither failed nor paused and the thread was not interrupted.
		ShardProgressRepository.get().updateProgressSuccess(progressEntity.getId());
		XDBManagerUtil.logInfo(
				MessageFormat.format("ShardTaskMovingHandler EnableMoveWork end,entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}",
						taskEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(), progressEntity.getId()));
		return false;
	}

	/**
	 * This is a subclass hook, and it must read prePk after doWork has set it.
	 */
	protected Reader createReader() {
		return new DataMoveReader(progressEntity, configuration, prePk);
	}

	/**
	 * The writer shares subProgress with doWork, so both report into the same sub-progress record.
	 */
	protected Writer createWriter() {
		return new DataMoveWriter(progressEntity, configuration, subProgress);
	}
}
