package kd.bos.xdb.task.service.enablemove.work;

import kd.bos.db.DBRoute;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.task.service.IWork;
import kd.bos.xdb.task.service.archivemove.work.ArchiveMoveWorkRunner;

/**
 * Runs one progress row's move on a pool thread, the same way ArchiveMoveWorkRunner does.
 */
public class EnableMoveWorkRunner extends ArchiveMoveWorkRunner {

    public EnableMoveWorkRunner(IWork work, DBRoute route, ShardProgressEntity shardProgressEntity) {
        super(work, route, shardProgressEntity);
    }
}
