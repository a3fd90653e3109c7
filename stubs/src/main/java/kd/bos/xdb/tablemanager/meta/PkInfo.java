// Stand-in for the xdb primary key info: the name of a table's primary key constraint (null when the table has none).
package kd.bos.xdb.tablemanager.meta;

public class PkInfo extends IndexInfo {

    PkInfo(String indexName) {
        super(indexName);
    }
}
