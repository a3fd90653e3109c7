package kd.bos.xdb.task.service.indexmove.work;

import kd.bos.db.DBRoute;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.task.service.IWork;
import kd.bos.xdb.task.service.archivemove.work.ArchiveMoveWorkRunner;

/**
 * Runs one progress row's move on a pool thread, the same way ArchiveMoveWorkRunner does.
 */
public class IndexMoveWorkRunner extends ArchiveMoveWorkRunner {

    public IndexMoveWorkRunner(IWork work, DBRoute route, ShardProgressEntity shardProgressEntity) {
        super(work, route, shardProgressEntity);
    }
}
