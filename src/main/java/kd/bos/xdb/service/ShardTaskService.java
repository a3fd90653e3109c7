package kd.bos.xdb.service;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.xdb.entity.ShardTaskEntity;

/**
 * The dispatcher side of a TaskContainer.
 */
public interface ShardTaskService {

    /**
     * Called when the container is done with the task, whatever the outcome; release says whether
     * the entity lock is to be released.
     */
    void onHandOver(ShardTaskEntity taskEntity, DLock lock, RequestContext rc, boolean release);
}
