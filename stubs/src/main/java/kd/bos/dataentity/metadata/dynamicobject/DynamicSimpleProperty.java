// Stand-in for the host platform: DynamicSimpleProperty, written from its callers.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty {
}
