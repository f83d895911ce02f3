// Stand-in for the host platform: IListDataProvider, written from its callers.
package kd.bos.entity.list;

public class IListDataProvider {
}
