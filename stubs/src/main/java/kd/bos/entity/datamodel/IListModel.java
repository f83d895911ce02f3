// Stand-in for the host platform: IListModel, written from its callers.
package kd.bos.entity.datamodel;

import kd.bos.entity.list.IListDataProvider;

public interface IListModel {
    String getEntityId();
    IListDataProvider getProvider();
}
