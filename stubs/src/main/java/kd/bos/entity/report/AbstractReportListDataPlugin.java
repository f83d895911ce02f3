// Stand-in for the host platform: AbstractReportListDataPlugin, written from its callers.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

/** A report's data plug-in: the host gives it the query parameter and reads the DataSet its query returns. */
public abstract class AbstractReportListDataPlugin {
    private ReportQueryParam queryParam;
    private Object selectedObj;

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable { return columns; }
    /** The query of the batches when the host splits a large query; none by default. */
    public DataSet queryBatchBy(ReportQueryParam queryParam) { return null; }
    public ReportQueryParam getQueryParam() { return queryParam; }
    public void setQueryParam(ReportQueryParam queryParam) { this.queryParam = queryParam; }
    public Object getSelectedObj() { return selectedObj; }
    public void setSelectedObj(Object selectedObj) { this.selectedObj = selectedObj; }
}
