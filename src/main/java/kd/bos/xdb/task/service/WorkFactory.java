/*
 * Maps a WorkType to the IWork implementation that performs it. Each constructor receives the
 * child entity, the shard task, the configuration and the SubProgress built by
 * ShardingTaskServiceHelper.getSubProgress.
 */
package kd.bos.xdb.task.service;

import kd.bos.xdb.entity.ITaskEntity;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardSplitTaskEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.SubProgress;
import kd.bos.xdb.task.service.analysis.work.SplitMoveWork;
import kd.bos.xdb.task.service.archivemove.work.ArchiveMoveWork;
import kd.bos.xdb.task.service.disablemove.work.DisableMoveWork;
import kd.bos.xdb.task.service.disablemove.work.DisableMoveWorkAdaptive;
import kd.bos.xdb.task.service.enablemove.work.EnableMoveWork;
import kd.bos.xdb.task.service.incrmove.work.IncrEnableMoveWork;
import kd.bos.xdb.task.service.indexmove.work.IndexMoveWork;

/**
 * work 工作工厂
 */
public class WorkFactory {

    public static IWork getWork(WorkType workType, ITaskEntity splitEntity, ShardTaskEntity taskEntity,
                                 SubProgress subProgress, Configuration configuration) {
        // Every WorkType constant has a case below. null is returned only for a constant that has
        // no case.
        IWork work = null;
        switch (workType){
            case SplitMove:
                // SplitMove is the only type whose entity is cast to ShardSplitTaskEntity. All the
                // others cast to ShardProgressEntity, and a mismatched entity throws
                // ClassCastException.
                work = new SplitMoveWork((ShardSplitTaskEntity) splitEntity, taskEntity, configuration, subProgress);
                break;
            case ArchiveMove:
                work = new ArchiveMoveWork((ShardProgressEntity) splitEntity, taskEntity, configuration, subProgress);
                break;
            case DisableMove:
                work = new DisableMoveWork((ShardProgressEntity)splitEntity, taskEntity, configuration, subProgress);
                break;
            case DisableAdaptiveMove:
                work = new DisableMoveWorkAdaptive((ShardProgressEntity)splitEntity, taskEntity, configuration, subProgress);
                break;
            case EnableMove:
                work = new EnableMoveWork((ShardProgressEntity)splitEntity, taskEntity, configuration, subProgress);
                break;
            case IncrMove:
                work = new IncrEnableMoveWork((ShardProgressEntity)splitEntity, taskEntity, configuration, subProgress);
                break;
            case IndexMove:
                work = new IndexMoveWork((ShardProgressEntity)splitEntity, taskEntity, configuration, subProgress);
                break;
        }
        return work;
    }
}
