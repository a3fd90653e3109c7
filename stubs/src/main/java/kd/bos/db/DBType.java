// Stand-in for the platform's database type: DB.getDBType answers PostgreSQL.
package kd.bos.db;

public enum DBType {
    Oracle, YasDB, MySQL, PostgreSQL
}
