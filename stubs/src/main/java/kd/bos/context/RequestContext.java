// Stand-in for the platform's request context: one per thread, created on demand for account "xdb".
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String accountId;
    private final String tenantId;

    private RequestContext(String accountId, String tenantId) {
        this.accountId = accountId;
        this.tenantId = tenantId;
    }

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext("xdb", "xdb");
            CURRENT.set(rc);
        }
        return rc;
    }

    /** Glue: binds a context to the current thread (null unbinds). */
    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }
}
