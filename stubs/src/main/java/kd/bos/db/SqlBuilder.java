// Stand-in for the platform's SQL builder: one SQL text with its '?' params, run by DB.execute(route, builder).
package kd.bos.db;

public class SqlBuilder {
    final String sql;
    final Object[] params;

    public SqlBuilder(String sql, Object... params) {
        this.sql = sql;
        this.params = params;
    }
}
