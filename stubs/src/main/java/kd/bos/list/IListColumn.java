// Stand-in for the host platform: IListColumn, written from its callers.
package kd.bos.list;

public class IListColumn {
}
