// Stand-in for the host platform: ListColumn, written from its callers.
package kd.bos.list;

public class ListColumn {
}
