/*
 * Streams the primary keys of one shard's moving table to a record sender one page at a time. It
 * resumes after a given key, returns early on a pause and throws on an interruption.
 */
package kd.bos.xdb.task.service.enablemove.reader;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.taskgroup.Reader;
import kd.bos.xdb.transport.exchanger.RecordSender;
import kd.bos.xdb.transport.record.RowRecord;

/**
 * Pages the FIDs of the shard's header moving table in ascending order, after prePk.
 */
public class DataMoveReader implements Reader {

    private final DBRoute route;
    private final String mainTable;
    private final String movingTable;
    /**
     * Resume point: null starts at the smallest fid, otherwise only fids greater than it are read.
     */
    private final Object prePk;

    public DataMoveReader(ShardProgressEntity progressEntity, Configuration configuration, Object prePk) {
        this.route = configuration.getRoute();
        this.mainTable = configuration.getMainTable();
        this.movingTable = TableName.of(mainTable).getMovingTable(progressEntity.getShardIndex());
        this.prePk = prePk;
    }

    @Override
    public boolean startRead(RecordSender recordSender) {
        Object fromPK = prePk;
        for (;;) {
            // Checked before every page. An interruption (another work failed) fails this read, so
            // the progress row is not closed as success with rows left; a pause returns true.
            if (ShardTaskRuntime.get().isTaskInterrupted(mainTable)) {
                throw new IllegalStateException("Task interrupted: " + mainTable);
            }
            if (ShardTaskRuntime.get().isTaskPaused(mainTable)) {
                return true;
            }
            // The where clause and the parameter array both depend on whether fromPK is null, so
            // they always agree.
            String sql = "select top " + XDBManagerConstant.PAGE_SIZE + " fid from " + movingTable
                    + (fromPK == null ? "" : " where fid > ?") + " order by fid";
            // The whole page is collected inside the callback and sent only after the query
            // returns.
            List<Object> page = DB.query(route, ActionUtil.wrapSQL(sql, false, true), fromPK == null ? new Object[0] : new Object[] { fromPK }, rs -> {
                List<Object> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(rs.getObject(1));
                }
                return list;
            });
            for (Object pk : page) {
                // Records carry only the pk and no columns.
                RowRecord record = new RowRecord(0);
                record.setPk(pk);
                recordSender.sendToWriter(record);
                fromPK = pk;
            }
            // A short page means the table is exhausted; a page that is exactly full always
            // triggers one more query.
            if (page.size() < XDBManagerConstant.PAGE_SIZE) {
                return false;
            }
        }
    }
}
