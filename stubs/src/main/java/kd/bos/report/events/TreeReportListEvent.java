// Stand-in for the host platform: TreeReportListEvent, written from its callers.
package kd.bos.report.events;

public class TreeReportListEvent {
    private boolean treeReportList;
    private String treeExpandColId;
    public void setTreeReportList(boolean treeReportList) { this.treeReportList = treeReportList; }
    public boolean isTreeReportList() { return treeReportList; }
    public void setTreeExpandColId(String treeExpandColId) { this.treeExpandColId = treeExpandColId; }
    public String getTreeExpandColId() { return treeExpandColId; }
}
