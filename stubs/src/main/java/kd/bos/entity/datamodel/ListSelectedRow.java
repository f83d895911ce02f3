// Stand-in for the host platform: ListSelectedRow, written from its callers.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
}
