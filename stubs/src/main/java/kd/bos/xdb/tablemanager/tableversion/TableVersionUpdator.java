// Stand-in for the xdb table version updater: keeps table versions in memory; increments are suppressed while a table is masked.
package kd.bos.xdb.tablemanager.tableversion;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TableVersionUpdator {

    private final Map<String, Long> versions = new ConcurrentHashMap<>();
    private final Set<String> masked = ConcurrentHashMap.newKeySet();

    public void maskIncVersion(String table) {
        masked.add(table.toLowerCase());
    }

    public void unmaskIncVersion(String table) {
        masked.remove(table.toLowerCase());
    }

    public void incVersion(String table) {
        String t = table.toLowerCase();
        if (!masked.contains(t)) {
            versions.merge(t, 1L, Long::sum);
        }
    }
}
