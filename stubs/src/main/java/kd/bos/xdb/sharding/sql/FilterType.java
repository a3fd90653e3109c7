// Stand-in for the XDB SQL filter kinds: only the equality filter the strategies are asked with.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq
}
