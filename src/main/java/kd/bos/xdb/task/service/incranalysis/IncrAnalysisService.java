/*
 * Runs the incremental scan of the main table's rows that have no matching entry in its pk table,
 * as the INCRANALYSIS node of a sharding task. It uses the same reader, writer and executor steps
 * as the final scan and differs only in node type, progress texts and the group name
 * "LogIncrAnalysis". The sub-progress passes the writer's last saved pk back to the reader, so
 * repeated or resumed runs start after rows already handled. The method returns true on pause and
 * false on completion, and throws when the group fails.
 */
package kd.bos.xdb.task.service.incranalysis;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.SubProgress;
import kd.bos.xdb.task.service.ShardingTaskServiceAbst;
import kd.bos.xdb.task.service.incranalysis.reader.IncrAnalysisReader;
import kd.bos.xdb.task.service.incranalysis.writer.IncrAnalysisWriter;
import kd.bos.xdb.taskgroup.TaskGroupExecutor;
import kd.bos.xdb.taskgroup.communication.Communication;
import kd.bos.xdb.taskgroup.enums.State;

public final class IncrAnalysisService extends ShardingTaskServiceAbst {

	public IncrAnalysisService(ShardTaskEntity taskEntity, Configuration configuration) {
		super(taskEntity, configuration, ShardTaskNodeEnum.INCRANALYSIS);
	}

	@Override
	public boolean doSharding() throws Exception {
		TableManager tm = XDBConfig.getTableManager();
		for (ShardingConfig sc : configuration.getShardingConfigs()) {// change table should clear all cache
			tm.clearCahce(sc.getTable());
		}
		mainProgress.setProgressDesc_1(
				BosRes.get("bos-xdb-manager", "LogIncrAnalysis_0", "Log table incremental data analysis"));
		mainProgress.store(true);

		// The writer saves its progress here, including the resume pk that is read just below.
		SubProgress subProgress = SubProgress.of(taskEntity.getId(), taskEntity.getEntitynumber(), taskEntity.getProgresssign());
		subProgress.setParentSp(mainProgress);
		// A null value means no saved position, and the reader then scans from the lowest pk.
		Object fromPk = subProgress.getToPk();

		IncrAnalysisReader reader = new IncrAnalysisReader(this.configuration, fromPk);
		IncrAnalysisWriter writer = new IncrAnalysisWriter(this.taskEntity, this.configuration, subProgress);

		Communication communication = new Communication();
		TaskGroupExecutor executor = TaskGroupExecutor.taskGroup(writer, reader, configuration, communication, "LogIncrAnalysis");
		// The Communication object reports the group's outcome once this call returns.
		executor.doStart();

		// 若失败则抛出异常
		if (communication.getState() == State.FAILED) {
			StringWriter sw = new StringWriter();
			// The throwable's stack trace is turned into text so it can be embedded in the log
			// message and the exception message.
			communication.getThrowable().printStackTrace(new PrintWriter(sw));
			String error = MessageFormat.format("LogIncrAnalysisService stateReturnFailed, entitynumber:{0}, taskId:{1}, errorinfo:{2}",
					this.taskEntity.getEntitynumber(), this.taskEntity.getId(), sw.toString());
			XDBManagerUtil.logError(error, communication.getThrowable());
			throw ExceptionUtil.asRuntimeException(sw.toString(), communication.getThrowable());
		} else if (communication.getState() == State.PAUSED) {
			// The inherited pause flag is set before returning true, and the completion text below
			// is never written for a paused run.
			isPaused = true;
			XDBManagerUtil.logInfo(
					MessageFormat.format("LogIncrAnalysisService doSharding paused, entitynumber:{0}, taskId:{1}",
							this.taskEntity.getEntitynumber(), this.taskEntity.getId()));
			return true;
		}
		mainProgress.setProgressDesc_1(
				BosRes.get("bos-xdb-manager", "LogIncrAnalysis_1", "Log table incremental analysis complete"));
		
		mainProgress.store(true);
		
		// Reaching this point means the state was neither FAILED nor PAUSED.
		return false;
	}
}
