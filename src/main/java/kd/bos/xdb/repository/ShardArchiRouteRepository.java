/*
 * Declares read access to archive route rows of sharded entities: all rows, or rows narrowed by
 * entity number together with a version or a task id.
 */
package kd.bos.xdb.repository;

import java.util.List;

import kd.bos.xdb.entity.ShardArchiRouteEntity;
import kd.bos.xdb.repository.impl.ShardArchiRouteRepositoryImpl;

public interface ShardArchiRouteRepository {

    /**
     * Every caller shares the one eager instance held by the implementation class.
     */
    static ShardArchiRouteRepository get() {
        return ShardArchiRouteRepositoryImpl.instance;
    }

    List<ShardArchiRouteEntity> loadShardArchiRouteList();

    List<ShardArchiRouteEntity> loadShardArchiRouteList(String entityNumber);

    List<ShardArchiRouteEntity> loadShardArchiRouteListByVersion(String entityNumber, long version);

    List<ShardArchiRouteEntity> loadShardArchiRouteListToUnarchive(String entityNumber, long taskid);

}
