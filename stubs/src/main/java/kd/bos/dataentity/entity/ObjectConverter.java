// Stand-in for the host platform: ObjectConverter, written from its callers.
package kd.bos.dataentity.entity;

public class ObjectConverter {
}
