/*
 * A plain bean for one archive route row, filled through its setters. Only the shard index and the
 * two routes have getters, so callers read back just where an index lives and where it goes.
 */
package kd.bos.xdb.entity;

import kd.bos.xdb.enums.ShardArchiDetailStatusEnum;

/**
 * One row of t_cbs_shard_archi_route: where one shard index of an entity is archived.
 */
public class ShardArchiRouteEntity {

    private long id;
    /**
     * The archive plan version this row belongs to. ShardArchiEntity.getVersion picks a plan's
     * route rows by this value, matched against fversion.
     */
    private long versioin;
    /**
     * An unarchive task's ShardTaskEntity.getTaskid holds this same archive config id to find the
     * route rows it moves back.
     */
    private long archiConfigId;
    private String entityNumber;
    private long index;
    private String originalTable;
    private String shardTable;
    private String originalRoute;
    /**
     * A route key held as text, read by callers through getTargetRoute; the bean itself does not
     * check it.
     */
    private String targetRoute;
    /**
     * One of UNARCHIVED, ARCHIVED or UNARCHIVING, stored by their keys "0", "1" and "2".
     */
    private ShardArchiDetailStatusEnum detailStatusEnum;
    private String archivefield;

    public void setId(long id) {
        this.id = id;
    }

    public void setVersioin(long versioin) {
        this.versioin = versioin;
    }

    public void setArchiConfigId(long archiConfigId) {
        this.archiConfigId = archiConfigId;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * The shard index; -1 is the prototype table.
     */
    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public void setOriginalTable(String originalTable) {
        this.originalTable = originalTable;
    }

    public void setShardTable(String shardTable) {
        this.shardTable = shardTable;
    }

    public String getOriginalRoute() {
        return originalRoute;
    }

    public void setOriginalRoute(String originalRoute) {
        this.originalRoute = originalRoute;
    }

    public String getTargetRoute() {
        return targetRoute;
    }

    public void setTargetRoute(String targetRoute) {
        this.targetRoute = targetRoute;
    }

    public void setDetailStatusEnum(ShardArchiDetailStatusEnum detailStatusEnum) {
        this.detailStatusEnum = detailStatusEnum;
    }

    public void setArchivefield(String archivefield) {
        this.archivefield = archivefield;
    }
}
