/*
 * doWork claims one progress row, records a start description, runs the subclass's move() and
 * marks the row suspended, successful or failed by how move() ended. Subclasses build move() from
 * the helpers: copy pages through a source table with read and writes each page with insert. After
 * each page it stores the last key and adds to the task's moved count, so a later run picks up
 * after that key. isPaused is checked before each page, so a pause takes effect between pages,
 * never inside one.
 */
package kd.bos.xdb.task.service;

import java.sql.ResultSetMetaData;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.orm.ORM;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.ProgressUtil;
import kd.bos.xdb.task.progress.SubProgress;

/**
 * Base of the works on one progress row: claims the row, runs move(), and closes the row as
 * success, suspended (paused) or failed (then rethrows).
 */
public abstract class ProgressWorkAbst implements IWork {

    protected final ShardProgressEntity progressEntity;
    protected final ShardTaskEntity taskEntity;
    protected final Configuration configuration;
    protected final SubProgress subProgress;

    public ProgressWorkAbst(ShardProgressEntity progressEntity, ShardTaskEntity taskEntity, Configuration configuration, SubProgress subProgress) {
        this.progressEntity = progressEntity;
        this.taskEntity = taskEntity;
        this.configuration = configuration;
        this.subProgress = subProgress;
    }

    @Override
    public boolean doWork() throws Exception {
        String name = getClass().getSimpleName();
        // When the update changes no row, the work does nothing and returns false, the same result
        // as a completed move.
        if (ShardProgressRepository.get().updateExecuting(progressEntity.getId()) <= 0) {
            return false;
        }
        try {
            // The last key is null on a fresh row and shows where an earlier run stopped on a
            // resumed one.
            subProgress.setProgressDesc_1(MessageFormat.format("{0} {1}: index {2}, rows {3}, last key {4}", name, progressEntity.getShardTable(),
                    progressEntity.getShardIndex(), progressEntity.getShardTotalRecord(), subProgress.getToPk()));
            subProgress.store(true);
            if (move()) {
                // A pause returns here, before the success update below, leaving the row suspended
                // for a later run.
                ShardProgressRepository.get().setProgressSuspended(progressEntity.getId());
                return true;
            }
        } catch (Throwable e) {
            XDBManagerUtil.logError(MessageFormat.format("{0} error, entitynumber:{1}, shardTable:{2}, progressId:{3}", name,
                    taskEntity.getEntitynumber(), progressEntity.getShardTable(), progressEntity.getId()), e);
            ProgressUtil.setStatus(false, progressEntity.getId(), "3");
            throw ExceptionUtil.asRuntimeException(e);
        }
        ShardProgressRepository.get().updateProgressSuccess(progressEntity.getId());
        return false;
    }

    /**
     * Does the row's work from the stored progress on. Returns true when paused.
     */
    protected abstract boolean move() throws Exception;

    protected boolean isPaused() {
        return ShardTaskRuntime.get().isTaskPaused(configuration.getMainTable());
    }

    /**
     * The primary key column of a logical table of the entity, as the move writers take it.
     */
    protected String keyOf(String originalName) {
        for (ShardingConfig sc : configuration.getShardingConfigs()) {
            // Skips configs of other tables and the main table config, so a name that only matches
            // the main table falls through to the root type's key.
            if (!TableName.of(sc.getTable()).getOriginalName().equalsIgnoreCase(originalName) || sc instanceof MainTableConfig) {
                continue;
            }
            if (ShardConfigEntity.isTcTableShardingDBConfig(sc)) {
                return "FID";
            } else if (ShardConfigEntity.isWbTableShardingDBConfig(sc)) {
                return "FEntryId";
            } else if (ShardConfigEntity.isPrivacyTableShardingDBConfig(sc)) {
                return "FBizId";
            }
            // Any other child table takes the primary key alias of its own entity type.
            return ORM.create().getDataEntityType(sc.getName()).getPrimaryKey().getAlias();
        }
        return configuration.getRootDT().getPrimaryKey().getAlias();
    }

    /**
     * Copies the rows of src (route from) into dst (route to) a page at a time in key order,
     * after the stored toPk. Each page advances toPk and the task's moved count. Returns true when
     * paused.
     */
    protected boolean copy(DBRoute from, String src, DBRoute to, String dst, String key) {
        for (;;) {
            if (isPaused()) {
                return true;
            }
            // Null before the first page, so the first query has no lower bound and starts at the
            // smallest key.
            Object fromPk = subProgress.getToPk();
            // Each page starts strictly after the last stored key, so key values must be distinct
            // for no row to be passed over.
            List<Object[]> rows = read(from, "select * from " + src + (fromPk == null ? "" : " where " + key + " > ?")
                    + " order by " + key + " limit " + XDBManagerConstant.PAGE_SIZE, fromPk == null ? new Object[0] : new Object[] { fromPk });
            // The header is taken off first, so rows then holds only data.
            String[] cols = (String[]) rows.remove(0);
            if (rows.isEmpty()) {
                return false;
            }
            int k = 0;
            // Finds the key's position by name, ignoring case; the key must be one of src's
            // columns.
            while (!cols[k].equalsIgnoreCase(key)) {
                k++;
            }
            // After a resume the first page may be written already: its keys are cleared first.
            if (subProgress.isNeedDel()) {
                List<Object> keys = new ArrayList<>(rows.size());
                for (Object[] row : rows) {
                    keys.add(row[k]);
                }
                // Only this page's keys are deleted, and needDel is cleared so later pages insert
                // without a delete.
                DB.execute(to, ActionUtil.wrapSQL("delete from " + dst + " where " + key + " in (" + marks(keys.size()) + ")", true, true), keys.toArray());
                subProgress.setNeedDel(false);
            }
            insert(to, dst, cols, rows);
            // toPk advances only after the insert and is written together with the moved count, so
            // a stop before that store makes the next run read this page again.
            subProgress.setToPk(rows.get(rows.size() - 1)[k]);
            ProgressUtil.incrMoveRecordAndStore(progressEntity, progressEntity.getShardIndex(), rows.size(), subProgress);
            // A short page is the last; a page of exactly PAGE_SIZE rows makes one more query,
            // which ends the loop above when no rows remain.
            if (rows.size() < XDBManagerConstant.PAGE_SIZE) {
                return false;
            }
        }
    }

    /**
     * Runs a select; the first element of the result holds the column names (String[]).
     */
    protected static List<Object[]> read(DBRoute route, String sql, Object[] params) {
        // The header row is added even for an empty result, so callers can always remove element
        // 0.
        return DB.query(route, ActionUtil.wrapSQL(sql, true, true), params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            String[] cols = new String[md.getColumnCount()];
            for (int i = 0; i < cols.length; i++) {
                cols[i] = md.getColumnName(i + 1);
            }
            List<Object[]> rows = new ArrayList<>();
            rows.add(cols);
            while (rs.next()) {
                Object[] row = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /**
     * Inserts rows into table with multi-row statements of at most about 30000 values.
     */
    protected static void insert(DBRoute route, String table, String[] cols, List<Object[]> rows) {
        // Rows per statement keep rows times columns near 30000: 40 columns give 750 rows, so 1000
        // rows go out as 750 and 250; over 30000 columns still gives 1.
        int per = Math.max(1, 30000 / cols.length);
        String values = "(" + marks(cols.length) + ")";
        for (int i = 0; i < rows.size(); i += per) {
            List<Object[]> part = rows.subList(i, Math.min(i + per, rows.size()));
            List<Object> params = new ArrayList<>(part.size() * cols.length);
            for (Object[] row : part) {
                // Parameters are flattened row by row in cols order, matching the placeholder
                // groups.
                Collections.addAll(params, row);
            }
            DB.execute(route, ActionUtil.wrapSQL("insert into " + table + " (" + String.join(",", cols) + ") values "
                    + String.join(",", Collections.nCopies(part.size(), values)), true, true), params.toArray());
        }
    }

    /**
     * For example marks(3) gives ?,?,?.
     */
    protected static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }
}
