// Stand-in for the xdb KSQL helper: marks SQL as dialect SQL (sent to the database as it is).
package kd.bos.xdb.ext;

public final class KSQL {

    public static String dialect(String sql) {
        return "/*dialect*/" + sql;
    }
}
