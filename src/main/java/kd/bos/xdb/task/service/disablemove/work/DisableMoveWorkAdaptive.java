package kd.bos.xdb.task.service.disablemove.work;

import kd.bos.db.DBRoute;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.SubProgress;
import kd.bos.xdb.task.service.ProgressWorkAbst;

/**
 * Copies one shard table (on its own route, possibly an archive route) back into its original
 * table on the configured route. The service prepared the empty original tables.
 */
public class DisableMoveWorkAdaptive extends ProgressWorkAbst {

    public DisableMoveWorkAdaptive(ShardProgressEntity progress, ShardTaskEntity task, Configuration configuration, SubProgress subProgress) {
        super(progress, task, configuration, subProgress);
    }

    @Override
    protected boolean move() {
        String table = progressEntity.getShardTable();
        String original = TableName.of(table).getOriginalName();
        return copy(DBRoute.of(progressEntity.getOriginalRoute()), table, DBRoute.of(progressEntity.getTargetRoute()), original, keyOf(original));
    }
}
