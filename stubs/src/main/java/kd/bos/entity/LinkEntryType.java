// Stand-in for the platform's BOTP link entry type: an entry marked "link=true" in the entity definition file.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.EntityType;

public class LinkEntryType extends EntityType.Entry {
    public LinkEntryType(String name, String alias, String route, IDataEntityType parent) {
        super(name, alias, route, parent);
    }
}
