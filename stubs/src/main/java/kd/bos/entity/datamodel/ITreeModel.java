// Stand-in for the host platform: ITreeModel, written from its callers.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.property.GroupProp;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    Object getCurrentNodeId();
    void setCurrentNodeId(Object nodeId);
    GroupProp getGroupProp();
    List<QFilter> getTreeFilter();
}
