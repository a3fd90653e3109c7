// Stand-in for the platform complex (reference) property: a marker type; entity files define no such property.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
}
