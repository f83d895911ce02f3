// Stand-in for the host platform: IDataEntityProperty, written from its callers.
package kd.bos.dataentity.metadata;

public class IDataEntityProperty {
}
