// Stand-in for the host platform: IListModel, written from its callers.
package kd.bos.entity.datamodel;

public class IListModel {
}
