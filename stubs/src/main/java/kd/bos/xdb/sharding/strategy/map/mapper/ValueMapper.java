// Stand-in for the XDB map-strategy value mapper: maps one sharding value to a group below getMod() (extras aside).
package kd.bos.xdb.sharding.strategy.map.mapper;

public interface ValueMapper {
    int map(Object value);

    int getMod();
}
