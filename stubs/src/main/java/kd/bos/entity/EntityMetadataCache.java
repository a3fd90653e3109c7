// Stand-in for the platform's entity metadata cache: the BOTP link set from the entity file's linkset.tracker / linkset.wb keys.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Properties;

import kd.bos.orm.impl.ORMConfiguration;

public class EntityMetadataCache {
    /** Null when the entity has no tracker table; the one linked item is the entity itself. */
    public static Object getLinkSet(String entityNumber) {
        Properties p = ORMConfiguration.entityFiles().get(entityNumber);
        if (p == null || p.getProperty("linkset.tracker") == null) {
            return null;
        }
        ArrayList<Object> items = new ArrayList<>();
        items.add(entityNumber);
        return new LinkSetElement(p.getProperty("linkset.tracker"), p.getProperty("linkset.wb"), items);
    }
}
