package kd.bos.xdb.taskgroup;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ITaskEntity;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.IChildProgress;
import kd.bos.xdb.task.progress.ProgressUtil;

/**
 * Base of the analysis writers: files pks under their sharding index in the header moving table
 * of that index, with one progress row per index for the move node.
 */
public abstract class AnalysisWriterAbst extends WriterAbst {

    public AnalysisWriterAbst(Configuration configuration, IChildProgress progress) {
        super(configuration, progress);
    }

    /**
     * Creates the index's moving table and progress row when missing (once, across threads), then
     * inserts the pks (one-element arrays). With needDel, pks left by an earlier run are removed first.
     */
    protected void insertProgressTbAndPks(ITaskEntity task, TableManager tm, DBRoute route, ShardingConfig mainShardingConfig,
                                          long shardingIndex, List<Object[]> pks) throws SQLException {
        TableName mainTN = TableName.of(mainShardingConfig.getTable());
        String movingTable = mainTN.getMovingTable(shardingIndex);
        synchronized (AnalysisWriterAbst.class) {
            if (!tm.existTable(movingTable)) {
                tm.createMovingTable(movingTable, shardingIndex, XDBManagerUtil.getPkTypeEnum(task.getEntitynumber()));
            }
            ProgressUtil.openProgress(progress.getParentSp().getTaskId(), task.getEntitynumber(), mainTN.getShardingTable(shardingIndex), shardingIndex);
        }
        for (int i = 0; i < pks.size(); i += XDBManagerConstant.INSERT_PAGE_SIZE) {
            List<Object> page = new ArrayList<>();
            for (Object[] pk : pks.subList(i, Math.min(i + XDBManagerConstant.INSERT_PAGE_SIZE, pks.size()))) {
                page.add(pk[0]);
            }
            String marks = String.join(",", Collections.nCopies(page.size(), "?"));
            if (progress.isNeedDel()) {
                DB.execute(route, ActionUtil.wrapSQL("delete from " + movingTable + " where fid in (" + marks + ")", true, true), page.toArray());
            }
            DB.execute(route, ActionUtil.wrapSQL("insert into " + movingTable + " (fid) values (" + marks.replace(",", "),(") + ")", true, true), page.toArray());
        }
    }
}
