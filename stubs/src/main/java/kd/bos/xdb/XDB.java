// Stand-in for the XDB engine entry: contexts for sharding listeners and management, and statements on the current ext route.
package kd.bos.xdb;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.context.XDBContext;
import kd.bos.xdb.ext.ExtContext;

public class XDB {
    private static final XDB INSTANCE = new XDB();

    public static XDB get() {
        return INSTANCE;
    }

    /** A new context, current on this thread until closed. */
    public static XDBContext createContext() {
        return new XDBContext();
    }

    public XDBManageContext withManageContext() {
        return new XDBManageContext();
    }

    /** Runs the statement on the route bound to the current ext context. */
    public int execute(String sql) {
        return DB.execute(DBRoute.of(ExtContext.get().getDBRoute()), sql);
    }
}
