// Stand-in for the host platform: DynamicComplexProperty, written from its callers.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicComplexProperty {
}
