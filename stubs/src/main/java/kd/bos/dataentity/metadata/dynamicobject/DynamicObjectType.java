// Stand-in for the host platform: DynamicObjectType, written from its callers.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
}
