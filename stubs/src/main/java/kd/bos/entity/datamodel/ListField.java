// Stand-in for the host platform: ListField, written from its callers.
package kd.bos.entity.datamodel;

public class ListField {
}
