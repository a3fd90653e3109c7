/*
 * One unit of incremental log-table move work for a single progress record. It keeps the
 * EnableMoveWork flow and only supplies its own reader and writer.
 */
package kd.bos.xdb.task.service.incrmove.work;

import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.SubProgress;
import kd.bos.xdb.task.service.enablemove.reader.DataMoveReader;
import kd.bos.xdb.task.service.enablemove.work.EnableMoveWork;
import kd.bos.xdb.task.service.incrmove.writer.IncrDataMoveWriter;
import kd.bos.xdb.taskgroup.Reader;
import kd.bos.xdb.taskgroup.Writer;

/**
 * 增量日志表分片任务
 */
public class IncrEnableMoveWork extends EnableMoveWork {

    public IncrEnableMoveWork(ShardProgressEntity progressEntity, ShardTaskEntity taskEntity, Configuration configuration, SubProgress subProgress) {
        super(progressEntity, taskEntity, configuration, subProgress);
    }

    @Override
    protected Reader createReader() {
        // The reader is the enable-move DataMoveReader and receives the inherited prePk along with
        // the progress record.
        return new DataMoveReader(this.progressEntity, this.configuration, this.prePk);
    }

    @Override
    protected Writer createWriter() {
        // Only the writer is incremental-specific, and it alone receives subProgress.
        return new IncrDataMoveWriter(this.progressEntity, this.configuration, this.subProgress);
    }

}
