// Stand-in for the host platform: AbstractReportTreeDataPlugin, written from its callers.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.tree.TreeNode;

/** A tree report's data plug-in: the host asks it for the nodes under a parent. */
public abstract class AbstractReportTreeDataPlugin {
    private ReportQueryParam queryParam;
    public abstract List<TreeNode> query(ReportQueryParam queryParam, String parentId) throws Throwable;
    public ReportQueryParam getQueryParam() { return queryParam; }
    public void setQueryParam(ReportQueryParam queryParam) { this.queryParam = queryParam; }
}
