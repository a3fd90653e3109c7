// Stand-in for the xdb connection holder: tells the database type of its route (asks kd.bos.db.DB).
package kd.bos.xdb.datasource;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ConnectionHolder {

    private final DBRoute route;

    ConnectionHolder(DBRoute route) {
        this.route = route;
    }

    public DBType getDBType() {
        return DB.getDBType(route) == kd.bos.db.DBType.MySQL ? DBType.mysql : DBType.postgresql;
    }
}
