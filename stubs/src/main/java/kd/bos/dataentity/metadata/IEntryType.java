// Stand-in for the platform's entry entity type marker: the type of an entry (child table) of an entity.
package kd.bos.dataentity.metadata;

public interface IEntryType extends IDataEntityType {
}
