// Stand-in for the platform's locale property: the multi-language texts of an entity type, kept in its "_l" table.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.EntityType;

public class DynamicLocaleProperty extends EntityType.EntryProperty {

    public DynamicLocaleProperty(String name, IDataEntityType itemType) {
        super(name, itemType);
    }
}
