// Stand-in for the platform's collection property: an entry (or locale) property holding rows of its item type.
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}
