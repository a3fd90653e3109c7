/*
 * Analyses one key slice of the main table, with this object as the reader that feeds an analysis
 * writer on the calling thread. doWork claims the slice row and loads its stored bounds into the
 * headPk and tailPk fields before it starts the task group, so startRead can rely on them. The
 * group's outcome, read from the Communication, decides the status written back to the slice row
 * and the return value.
 */
package kd.bos.xdb.task.service.analysis.work;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardSplitTaskEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.ProgressUtil;
import kd.bos.xdb.task.progress.SubProgress;
import kd.bos.xdb.task.service.IWork;
import kd.bos.xdb.task.service.analysis.writer.AnalysisWriter;
import kd.bos.xdb.taskgroup.Reader;
import kd.bos.xdb.taskgroup.TaskGroupExecutor;
import kd.bos.xdb.taskgroup.communication.Communication;
import kd.bos.xdb.taskgroup.enums.State;
import kd.bos.xdb.transport.exchanger.RecordSender;
import kd.bos.xdb.transport.record.RowRecord;

/**
 * Analyses one slice [headPk, tailPk) of the main table: it reads the pk and sharding fields of
 * each row (the Reader side) and an AnalysisWriter files the pks under their sharding index. The
 * slice row is claimed first and closed as success, suspended (paused) or failed.
 */
public class SplitMoveWork implements IWork, Reader {

    private final ShardSplitTaskEntity splitTask;
    private final ShardTaskEntity taskEntity;
    private final Configuration configuration;
    private final SubProgress subProgress;
    private Object headPk;
    private Object tailPk;

    public SplitMoveWork(ShardSplitTaskEntity splitTask, ShardTaskEntity taskEntity, Configuration configuration, SubProgress subProgress) {
        this.splitTask = splitTask;
        this.taskEntity = taskEntity;
        this.configuration = configuration;
        this.subProgress = subProgress;
    }

    @Override
    public boolean doWork() throws Exception {
        long id = splitTask.getId();
        // A refused claim returns false at once and writes no status to the slice row.
        if (!ProgressUtil.claimSplit(id)) {
            return false;
        }
        try {
            // Bounds are stored as strings; for a pk_long entity they become Long, so "1000" is
            // bound as 1000L and compared numerically. When no slice row is found, both bounds
            // stay null.
            boolean isLong = XDBManagerUtil.getPkTypeEnum(configuration.getEntitynumber()) == PkTypeEnum.pk_long;
            Object[] range = DB.query(DBRoute.base, NoShardingHint.genNoShardingSQL("select fheadpk, ftailpk from t_cbs_shard_split_task where fid = ?"),
                    new Object[] { id }, rs -> rs.next() ? new Object[] { rs.getString(1), rs.getString(2) } : new Object[2]);
            headPk = range[0] != null && isLong ? (Object) Long.valueOf((String) range[0]) : range[0];
            tailPk = range[1] != null && isLong ? (Object) Long.valueOf((String) range[1]) : range[1];
            Communication communication = new Communication();
            AnalysisWriter writer = new AnalysisWriter(splitTask, configuration, subProgress, subProgress.getMovingShardingIndex());
            // doStart runs the reader and writer to completion on this thread and reports its
            // outcome only through communication, never by throwing.
            TaskGroupExecutor.taskGroup(writer, this, configuration, communication, "ANALYSIS#" + splitTask.getRemark()).doStart();
            if (communication.getState() == State.FAILED) {
                // This is thrown inside the try, so the catch below also logs it and marks the
                // slice "3".
                throw ExceptionUtil.asRuntimeException(communication.getThrowable());
            }
            if (communication.getState() == State.PAUSED) {
                // A pause stores status "6" and returns true, the only path that does; rows read
                // before the pause were already flushed by the executor.
                ProgressUtil.setStatus(true, id, "6");
                return true;
            }
        } catch (Throwable e) {
            XDBManagerUtil.logError(MessageFormat.format("SplitMoveWork error, entitynumber:{0}, taskId:{1}, splitTaskId:{2}",
                    taskEntity.getEntitynumber(), taskEntity.getId(), id), e);
            ProgressUtil.setStatus(true, id, "3");
            throw ExceptionUtil.asRuntimeException(e);
        }
        // Reached only when the group succeeded: status "2" and result false.
        ProgressUtil.setStatus(true, id, "2");
        return false;
    }

    /**
     * Keyset paging over the slice after the stored toPk, like IncrAnalysisReader: each row gets
     * the pk (column 0) and the sharding-field values. An interruption fails the read; a pause returns true.
     */
    @Override
    public boolean startRead(RecordSender recordSender) {
        String mainTable = configuration.getMainTable();
        String[] shardingFields = configuration.getMainShardingConfig().getShardingFields();
        String pkField = configuration.getRootDT().getPrimaryKey().getAlias();
        // Column 0 is the pk and columns 1..n are the sharding fields in configuration order,
        // which the record loop below relies on.
        StringBuilder select = new StringBuilder("select top ").append(XDBManagerConstant.PAGE_SIZE).append(" o.").append(pkField);
        for (String field : shardingFields) {
            select.append(", o.").append(field);
        }
        select.append(" from ").append(TableName.of(mainTable).getOriginalName()).append(" o where o.").append(pkField).append(" >= ?");
        // Omitted when tailPk is null, which matches the null that is filtered out of the
        // parameter list below.
        if (tailPk != null) {
            select.append(" and o.").append(pkField).append(" < ?");
        }
        // Resumes after the stored toPk; null starts the slice at headPk.
        Object fromPK = subProgress.getToPk();
        for (;;) {
            if (ShardTaskRuntime.get().isTaskInterrupted(mainTable)) {
                throw new IllegalStateException("Task interrupted: " + mainTable);
            }
            if (ShardTaskRuntime.get().isTaskPaused(mainTable)) {
                return true;
            }
            int pageCount = 0;
            // Placeholders run head, tail, fromPK in that order, and null values are dropped from
            // params so the counts match; with tailPk null and fromPK 500, the SQL ends ">= ? and
            // o.pk > ? order by" with params [headPk, 500].
            String sql = select + (fromPK == null ? "" : " and o." + pkField + " > ?") + " order by o." + pkField + " asc";
            List<Object> params = new ArrayList<>(Arrays.asList(headPk, tailPk, fromPK));
            params.removeIf(p -> p == null);
            try (DataSet ds = DB.queryDataSet("SplitMoveWork", configuration.getRoute(), ActionUtil.wrapSQL(sql, false, true), params.toArray())) {
                for (Row row : ds) {
                    // fromPK advances with every row, so the next page starts strictly after the
                    // last row sent.
                    fromPK = row.get(0);
                    pageCount++;
                    RowRecord record = new RowRecord(shardingFields.length);
                    record.setPk(fromPK);
                    for (int i = 0; i < shardingFields.length; i++) {
                        // Sharding-field column i is read from result column i + 1, just past the
                        // pk.
                        record.setColumn(i, row.get(i + 1));
                    }
                    recordSender.sendToWriter(record);
                }
            }
            // A short page ends the slice; if PAGE_SIZE were 1000, 2500 rows are read as 1000,
            // 1000 and 500, while exactly 2000 rows need a third, empty query.
            if (pageCount < XDBManagerConstant.PAGE_SIZE) {
                return false;
            }
        }
    }
}
