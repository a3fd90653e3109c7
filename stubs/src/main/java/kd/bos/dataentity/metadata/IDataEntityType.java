// Stand-in for the platform's entity type: name, table alias, primary key, properties, parent and DB route of an entity or entry.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {
    ISimpleProperty getPrimaryKey();

    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();

    boolean isDbIgnore();

    String getDBRouteKey();
}
