// Stand-in for the platform's context-carrying task: binds the given request context while the task runs.
package kd.bos.threads.impl;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.thread.ThreadLifeCycleManager;

public class RequestContextRunnable implements Runnable {
    private final Runnable task;
    private final RequestContext rc;

    /** The operation context is not kept: nothing on this node reads it. */
    public RequestContextRunnable(Runnable task, RequestContext rc, OperationContext oc) {
        this.task = task;
        this.rc = rc;
    }

    @Override
    public void run() {
        RequestContext.set(rc);
        ThreadLifeCycleManager.wrapRunnable(task).run();
    }
}
