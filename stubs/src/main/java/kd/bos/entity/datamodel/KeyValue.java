// Stand-in for the host platform: KeyValue, written from its callers.
package kd.bos.entity.datamodel;

public class KeyValue {
}
