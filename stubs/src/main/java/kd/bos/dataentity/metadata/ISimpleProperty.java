// Stand-in for the platform's simple (one column) property: adds its Java value type.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    Class<?> getPropertyType();
}
