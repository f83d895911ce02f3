// Stand-in for the host platform: IDataEntityType, written from its callers.
package kd.bos.dataentity.metadata;

public class IDataEntityType {
}
