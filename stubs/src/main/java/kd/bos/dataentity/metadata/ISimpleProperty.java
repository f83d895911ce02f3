// Stand-in for the host platform: ISimpleProperty, written from its callers.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
