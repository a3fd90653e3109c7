// Stand-in for the platform's entity property: a named property with its column alias and table group.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
    /** The table group the column is stored in (table alias + "_" + group), or null. */
    String getTableGroup();
}
