// Stand-in for the host platform: DynamicObject, written from its callers.
package kd.bos.dataentity.entity;

public class DynamicObject {
}
