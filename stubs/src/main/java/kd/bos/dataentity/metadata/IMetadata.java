// Stand-in for the platform's metadata element: a named element with its database alias (table or column).
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();

    String getAlias();
}
