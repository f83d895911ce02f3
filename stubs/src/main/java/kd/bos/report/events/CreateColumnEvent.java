// Stand-in for the host platform: CreateColumnEvent, written from its callers.
package kd.bos.report.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;

public class CreateColumnEvent extends EventObject {
    private final ReportQueryParam queryParam;
    private final List<AbstractReportColumn> columns;
    public CreateColumnEvent(Object source, ReportQueryParam queryParam, List<AbstractReportColumn> columns) { super(source); this.queryParam = queryParam; this.columns = columns; }
    public ReportQueryParam getQueryParam() { return queryParam; }
    public List<AbstractReportColumn> getColumns() { return columns; }
}
