// Stand-in for the platform's locale property: the multi-language texts of an entity type, kept in its "_l" table.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicLocaleProperty implements ICollectionProperty {
    private final String name;
    private final IDataEntityType itemType;

    public DynamicLocaleProperty(String name, IDataEntityType itemType) {
        this.name = name;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    /** A collection has no column of its own. */
    @Override
    public String getAlias() {
        return "";
    }

    @Override
    public String getTableGroup() {
        return null;
    }

    @Override
    public IDataEntityType getItemType() {
        return itemType;
    }
}
