// Stand-in for the host platform: BuildTreeListFilterEvent, written from its callers.
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BuildTreeListFilterEvent extends EventObject {
    private final Object nodeId;
    private final List<QFilter> qfilters = new ArrayList<>();
    public BuildTreeListFilterEvent(Object source, Object nodeId) { super(source); this.nodeId = nodeId; }
    public Object getNodeId() { return nodeId; }
    public List<QFilter> getQfilters() { return qfilters; }
    public void addCustomQFilter(QFilter filter) { qfilters.add(filter); }
}
