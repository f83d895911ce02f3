// Stand-in for the host platform: DynamicObjectCollection, written from its callers.
package kd.bos.dataentity.entity;

public class DynamicObjectCollection {
}
