// Stand-in for KSQL's ResultSet unwrapper: DB's ResultSet proxy unwraps to it to give the driver's own ResultSet.
package kd.bos.ksql.shell;

import java.sql.ResultSet;

public class KDResultSetUnwrapper {
    private final ResultSet internal;

    public KDResultSetUnwrapper(ResultSet internal) {
        this.internal = internal;
    }

    public KDResultSetUnwrapper get() {
        return this;
    }

    public ResultSet getInternalResultSet() {
        return internal;
    }
}
