// Stand-in for the host platform: DynamicProperty, written from its callers.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {
}
