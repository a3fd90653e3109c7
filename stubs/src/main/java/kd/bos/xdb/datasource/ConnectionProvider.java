// Stand-in for the xdb connection provider: gives the connection holder of the current ext context's route.
package kd.bos.xdb.datasource;

import kd.bos.db.DBRoute;
import kd.bos.xdb.ext.ExtContext;

public class ConnectionProvider {

    private static final ConnectionProvider INSTANCE = new ConnectionProvider();

    public static ConnectionProvider get() {
        return INSTANCE;
    }

    public ConnectionHolder getConnectionHolder() {
        return new ConnectionHolder(DBRoute.of(ExtContext.get().getDBRoute()));
    }
}
