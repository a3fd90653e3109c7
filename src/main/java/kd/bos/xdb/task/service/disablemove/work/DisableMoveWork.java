package kd.bos.xdb.task.service.disablemove.work;

import java.util.Arrays;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.SubProgress;
import kd.bos.xdb.task.service.ProgressWorkAbst;

/**
 * Moves the rows of every shard table of one original table back into the original table (all on
 * the configured route). A stale original is first kept as the $bak backup and recreated empty.
 * The stored movingShardingIndex is the position of the shard being copied.
 */
public class DisableMoveWork extends ProgressWorkAbst {

    public DisableMoveWork(ShardProgressEntity progress, ShardTaskEntity task, Configuration configuration, SubProgress subProgress) {
        super(progress, task, configuration, subProgress);
    }

    @Override
    protected boolean move() throws Exception {
        DBRoute route = configuration.getRoute();
        TableManager tm = XDBConfig.getTableManager();
        String original = progressEntity.getShardTable();
        String[] shards = tm.getShardingTable(original);
        Arrays.sort(shards);
        if (subProgress.getMovingShardingIndex() < 0) {
            if (DB.exitsTable(route, original)) {
                ActionUtil.dropTable(route, original + "$bak");
                ActionUtil.backupTable(route, original);
                tm.clearCahce(original);
            }
            tm.createOriginalTable(original, tm.existTable(TableName.of(original).getOriginalsnapTable()));
            subProgress.setMovingShardingIndex(0);
            subProgress.store();
        }
        String key = keyOf(original);
        for (int i = (int) subProgress.getMovingShardingIndex(); i < shards.length; i++) {
            if (copy(route, shards[i], route, original, key)) {
                return true;
            }
            subProgress.setMovingShardingIndex(i + 1);
            subProgress.setToPk(null);
            subProgress.store();
        }
        return false;
    }
}
