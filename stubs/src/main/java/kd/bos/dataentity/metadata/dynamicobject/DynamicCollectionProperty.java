// Stand-in for the host platform: DynamicCollectionProperty, written from its callers.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty {
}
