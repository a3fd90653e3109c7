// Stand-in for the XDB sharding options of a config: route key, PK-table partitions, fast-index columns and the index route.
package kd.bos.xdb.sharding.config;

public class ShardingOptions {
    private volatile String dbRouteKey;
    private DataRowsRange dataRowsRange = new DataRowsRange(0);
    private IndexDefine[] indexDefines = new IndexDefine[0];
    IndexRoute indexRoute;

    /** A copy for a child config; the index route stays the root's. */
    ShardingOptions copy() {
        ShardingOptions o = new ShardingOptions();
        o.dbRouteKey = dbRouteKey;
        o.dataRowsRange = dataRowsRange;
        o.indexDefines = indexDefines;
        o.indexRoute = indexRoute;
        return o;
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public void setDbRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public DataRowsRange getDataRowsRange() {
        return dataRowsRange;
    }

    public void setDataRowsRange(DataRowsRange dataRowsRange) {
        this.dataRowsRange = dataRowsRange;
    }

    public IndexDefine[] getIndexDefines() {
        return indexDefines;
    }

    public void setIndexDefines(IndexDefine[] indexDefines) {
        this.indexDefines = indexDefines;
    }

    public IndexRoute getIndexRoute() {
        return indexRoute;
    }
}
