package kd.bos.xdb.task.service.enablemove.writer;

import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.IChildProgress;
import kd.bos.xdb.task.service.incrmove.writer.IncrDataMoveWriter;

/**
 * Writes a batch of a full move. The full move writes the same tables in the same order as the
 * incremental one (PK index table, header shard table, child shard tables by depth), with the same
 * needDel recovery, so it reuses that writer.
 */
public class DataMoveWriter extends IncrDataMoveWriter {

    public DataMoveWriter(ShardProgressEntity progressEntity, Configuration configuration, IChildProgress progress) {
        super(progressEntity, configuration, progress);
    }
}
