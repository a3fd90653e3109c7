// Stand-in for the platform's table rw notifier: builds the cache key under which a node publishes a table's rw mark.
package kd.bos.db.sharding.tablerw;

public class DBTableRWNotifier {
    public static String getObserveCachkey(String tenantId, String accountId, String instanceId, String table) {
        return "xdb.tablerw/" + tenantId + "/" + accountId + "/" + instanceId + "/" + table.toLowerCase();
    }
}
