// Stand-in for the XDB statement kinds: the kind a sharding scope routes statements as.
package kd.bos.xdb.sharding.sql;

public enum StatementType {
    insert
}
