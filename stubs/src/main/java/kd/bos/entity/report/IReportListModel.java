// Stand-in for the host platform: IReportListModel, written from its callers.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
    int getRowCount();
    DynamicObject getRowData(int rowIndex);
    List<AbstractReportColumn> getColumns();
    ReportQueryParam getReportQueryParam();
}
