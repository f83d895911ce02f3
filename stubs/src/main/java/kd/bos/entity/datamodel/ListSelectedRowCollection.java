// Stand-in for the host platform: ListSelectedRowCollection, written from its callers.
package kd.bos.entity.datamodel;

public class ListSelectedRowCollection {
}
