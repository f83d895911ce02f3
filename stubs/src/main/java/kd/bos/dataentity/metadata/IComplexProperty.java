// Stand-in for the host platform: IComplexProperty, written from its callers.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
    IDataEntityType getComplexType();

    /** The type of the object this property holds in the data entity, else the declared one. */
    IDataEntityType getComplexType(Object dataEntity);
}
