// Stand-in for the DB layer's view of a request context: captures a RequestContext and can bind it to another thread.
package kd.bos.db;

import kd.bos.context.RequestContext;

public class RequestContextInfo {
    private final RequestContext rc;

    private RequestContextInfo(RequestContext rc) {
        this.rc = rc;
    }

    /** The info of the current thread's context. */
    public static RequestContextInfo get() {
        return new RequestContextInfo(RequestContext.get());
    }

    public static Object getRequestContext() {
        return RequestContext.get();
    }

    public String getTenantId() {
        return rc.getTenantId();
    }

    public String getAccountId() {
        return rc.getAccountId();
    }

    /** Binds the captured context to the current thread until close(). */
    public AutoCloseable setupThreadRequestContext() {
        RequestContext previous = RequestContext.get();
        RequestContext.set(rc);
        return () -> RequestContext.set(previous);
    }
}
