// Stand-in for the xdb no-sharding hint: prefixes SQL with a comment saying it runs on the named physical tables.
package kd.bos.xdb.hint;

public final class NoShardingHint {

    public static String genNoShardingSQL(String sql) {
        return "/*nosharding*/ " + sql;
    }
}
