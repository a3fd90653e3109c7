package kd.bos.xdb.repository.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.NoShardingHint;

/**
 * SQL of the repositories on route base, with ? parameters. Writes end with "returning fid", so
 * they give the number of rows changed.
 */
final class RepositorySql {

    interface RowReader<T> {
        T read(ResultSet rs) throws SQLException;
    }

    /**
     * Every row read by the reader; no row gives an empty list.
     */
    static <T> List<T> list(String sql, RowReader<T> reader, Object... params) {
        try {
            return DB.query(DBRoute.base, NoShardingHint.genNoShardingSQL(sql), params, rs -> {
                List<T> ret = new ArrayList<>();
                while (rs.next()) {
                    ret.add(reader.read(rs));
                }
                return ret;
            });
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * The first row, or null.
     */
    static <T> T first(String sql, RowReader<T> reader, Object... params) {
        List<T> list = list(sql, reader, params);
        return list.isEmpty() ? null : list.get(0);
    }

    static long count(String sql, Object... params) {
        return list(sql, rs -> rs.getLong(1), params).get(0);
    }

    /**
     * Runs an insert, update or delete and returns the number of rows it changed.
     */
    static int update(String sql, Object... params) {
        return list(sql + " returning fid", rs -> 1, params).size();
    }

    /**
     * Sets the status column of the row whose idColumn is id; with from given, only while the
     * status is one of them.
     */
    static int setStatus(String table, String column, String idColumn, long id, ShardTaskStatusEnum to, ShardTaskStatusEnum... from) {
        StringBuilder sql = new StringBuilder("update ").append(table).append(" set ").append(column).append(" = ? where ")
                .append(idColumn).append(" = ?");
        Object[] params = new Object[from.length + 2];
        params[0] = to.getKey();
        params[1] = id;
        for (int i = 0; i < from.length; i++) {
            sql.append(i == 0 ? " and " + column + " in (?" : ",?");
            params[i + 2] = from[i].getKey();
        }
        return update(from.length == 0 ? sql.toString() : sql.append(")").toString(), params);
    }
}
