// Stand-in for the platform's BOTP link set of an entity: its tracker and snapshot tables and its linked items.
package kd.bos.entity;

import java.util.ArrayList;

public class LinkSetElement {
    private final String trackerTable;
    private final String wbSnapTable;
    private final ArrayList<Object> items;

    public LinkSetElement(String trackerTable, String wbSnapTable, ArrayList<Object> items) {
        this.trackerTable = trackerTable;
        this.wbSnapTable = wbSnapTable;
        this.items = items;
    }

    public String getTrackerTable() {
        return trackerTable;
    }

    public String getWbSnapTable() {
        return wbSnapTable;
    }

    public ArrayList<Object> getItems() {
        return items;
    }
}
