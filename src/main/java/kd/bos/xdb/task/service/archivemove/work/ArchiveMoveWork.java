package kd.bos.xdb.task.service.archivemove.work;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.SubProgress;
import kd.bos.xdb.task.service.ProgressWorkAbst;

/**
 * Copies one shard table from its original route into a table of the same name on the target
 * route, and for the main table the shard's PK index rows too. The service drops the source.
 */
public class ArchiveMoveWork extends ProgressWorkAbst {

    public ArchiveMoveWork(ShardProgressEntity progress, ShardTaskEntity task, Configuration configuration, SubProgress subProgress) {
        super(progress, task, configuration, subProgress);
    }

    @Override
    protected boolean move() {
        DBRoute from = DBRoute.of(progressEntity.getOriginalRoute());
        DBRoute to = DBRoute.of(progressEntity.getTargetRoute());
        String table = progressEntity.getShardTable();
        TableName tn = TableName.of(table);
        DB.execute(to, ActionUtil.wrapSQL("create table if not exists " + table + " (like " + tn.getPrototypeTable() + " including all)", true, true));
        if (copy(from, table, to, table, keyOf(tn.getOriginalName()))) {
            return true;
        }
        TableName mainTN = TableName.of(configuration.getMainTable());
        String pkTable = mainTN.getPKTable();
        if (tn.getOriginalName().equalsIgnoreCase(mainTN.getOriginalName()) && DB.exitsTable(from, pkTable) && DB.exitsTable(to, pkTable)) {
            // Delete and insert, so a rerun leaves the index's PK rows exactly once.
            Object[] index = new Object[] { progressEntity.getShardIndex() };
            DB.execute(to, ActionUtil.wrapSQL("delete from " + pkTable + " where findex = ?", true, true), index);
            List<Object[]> rows = read(from, "select * from " + pkTable + " where findex = ?", index);
            String[] cols = (String[]) rows.remove(0);
            if (!rows.isEmpty()) {
                insert(to, pkTable, cols, rows);
            }
        }
        return false;
    }
}
