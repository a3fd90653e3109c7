package kd.bos.xdb.service;

import java.lang.management.ManagementFactory;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.task.TaskContainer;

/**
 * Runs the unexecuted shard tasks, the host's scheduler calls dispatch().
 */
public class ShardTaskDispatcher implements ShardTaskService {

    /**
     * Takes each unexecuted task in id order: locks its entity (skipped when another run holds
     * it), marks it executing on this node and runs it here until it ends, pauses or fails.
     */
    public void dispatch() {
        String node = ManagementFactory.getRuntimeMXBean().getName();
        String host = node.substring(node.indexOf('@') + 1);
        for (ShardTaskEntity task : ShardTaskRepository.get().loadUnexecutedTaskList(null)) {
            DLock lock = DLock.create("xdb/" + task.getEntitynumber());
            if (!lock.tryLock()) {
                continue;
            }
            if (ShardTaskRepository.get().updateExecuting(task.getId(), node, host, "ShardTaskDispatcher") <= 0) {
                lock.unlock();
                continue;
            }
            XDBManagerUtil.logInfo("ShardTaskDispatcher dispatch,entitynumber:" + task.getEntitynumber() + ", taskId:" + task.getId());
            new TaskContainer(this, ShardTaskRepository.get().loadTask(task.getId()), lock, RequestContext.get()).start();
        }
    }

    @Override
    public void onHandOver(ShardTaskEntity taskEntity, DLock lock, RequestContext rc, boolean release) {
        if (release) {
            lock.unlock();
        }
    }
}
