/*
 * Builds the PK index rows of one shard by paging its header table's keys in ascending order and
 * copying each page's range into the PK temp table with a single insert-select. Each page stores
 * its new toPk and moved count before the next page starts, so a restart resumes from there.
 */
package kd.bos.xdb.task.service.indexmove.work;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.ProgressUtil;
import kd.bos.xdb.task.progress.SubProgress;
import kd.bos.xdb.task.service.ProgressWorkAbst;

/**
 * Fills the PK temp table on the shard's route with (fpk, findex, fast-index fields) for every
 * row of one header shard table, a page of keys at a time. The service renames it afterwards.
 */
public class IndexMoveWork extends ProgressWorkAbst {

    public IndexMoveWork(ShardProgressEntity progress, ShardTaskEntity task, Configuration configuration, SubProgress subProgress) {
        super(progress, task, configuration, subProgress);
    }

    @Override
    protected boolean move() {
        DBRoute route = DBRoute.of(progressEntity.getTargetRoute());
        long index = progressEntity.getShardIndex();
        String shard = progressEntity.getShardTable();
        TableName mainTN = TableName.of(configuration.getMainTable());
        String pkTemp = mainTN.getPKTempTable();
        String pk = configuration.getRootDT().getPrimaryKey().getAlias();

        // Fast-index fields: of the header itself (alias A) or of a joined shard table of the same index.
        StringBuilder fields = new StringBuilder("fpk,findex");
        // The ? takes the shard index as findex, which is why index is the first parameter of
        // every insert.
        StringBuilder select = new StringBuilder("A.").append(pk).append(",?");
        Map<String, String> joins = new LinkedHashMap<>();
        for (IndexDefine def : configuration.getFastIndexDefineSet()) {
            String alias = "A";
            if (!TableName.of(def.getTable()).getOriginalName().equalsIgnoreCase(mainTN.getOriginalName())) {
                // computeIfAbsent reads joins.size() before inserting, so each distinct joined
                // table gets the next alias: definitions on the header, T1, T1 and T2 give A, J0,
                // J0 and J1.
                alias = joins.computeIfAbsent(TableName.of(def.getTable()).getShardingTable(index), t -> "J" + joins.size());
            }
            fields.append(',').append(def.getField());
            select.append(',').append(alias).append('.').append(def.getField());
        }
        StringBuilder from = new StringBuilder(shard).append(" A");
        for (Map.Entry<String, String> join : joins.entrySet()) {
            // These are inner joins, so a header row with no matching row in a joined table yields
            // no index row.
            from.append(" inner join ").append(join.getKey()).append(' ').append(join.getValue())
                    .append(" on ").append(join.getValue()).append('.').append(pk).append("=A.").append(pk);
        }

        Object fromPk = subProgress.getToPk();
        // With needDel, rows of this index above toPk (all of them when toPk is null) are removed
        // first, so the pages inserted again are not doubled.
        if (subProgress.isNeedDel()) {
            DB.execute(route, ActionUtil.wrapSQL("delete from " + pkTemp + " where findex = ?" + (fromPk == null ? "" : " and fpk > ?"), true, true),
                    fromPk == null ? new Object[] { index } : new Object[] { index, fromPk });
        }
        for (;;) {
            if (isPaused()) {
                return true;
            }
            Object[] params = fromPk == null ? new Object[0] : new Object[] { fromPk };
            String where = fromPk == null ? "" : " where " + pk + " > ?";
            List<Object[]> keys = read(route, "select " + pk + " from " + shard + where + " order by " + pk
                    + " limit " + XDBManagerConstant.PAGE_SIZE, params);
            // The first element that read returns is the column-name row, as ArchiveMoveWork also
            // assumes, so it is dropped before the keys are counted.
            keys.remove(0);
            if (keys.isEmpty()) {
                return false;
            }
            // Keys come in ascending order, so the last one is the page maximum and the insert
            // covers (fromPk, toPk].
            Object toPk = keys.get(keys.size() - 1)[0];
            String sql = "insert into " + pkTemp + " (" + fields + ") select " + select + " from " + from
                    + " where A." + pk + " <= ?" + (fromPk == null ? "" : " and A." + pk + " > ?");
            subProgress.setExecSql(sql);
            // Parameter order follows the placeholders: findex, the upper bound, then the lower
            // bound.
            DB.execute(route, ActionUtil.wrapSQL(sql, true, true), fromPk == null ? new Object[] { index, toPk } : new Object[] { index, toPk, fromPk });
            // toPk is set only after the insert succeeds and is stored together with the record
            // count, so a failure resumes at the previous page.
            subProgress.setToPk(toPk);
            subProgress.setExecSql(null);
            ProgressUtil.incrMoveRecordAndStore(progressEntity, index, keys.size(), subProgress);
            if (keys.size() < XDBManagerConstant.PAGE_SIZE) {
                return false;
            }
            fromPk = toPk;
        }
    }
}
