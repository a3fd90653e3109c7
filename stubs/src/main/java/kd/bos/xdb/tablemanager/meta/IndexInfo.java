// Stand-in for the xdb index info: the name of one index of a table.
package kd.bos.xdb.tablemanager.meta;

public class IndexInfo {

    private final String indexName;

    IndexInfo(String indexName) {
        this.indexName = indexName;
    }

    public String getIndexName() {
        return indexName;
    }
}
