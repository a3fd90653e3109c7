// Stand-in for the xdb database type: the kind of database behind a route.
package kd.bos.xdb.datasource;

public enum DBType {
    postgresql, mysql
}
