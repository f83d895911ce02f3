// Stand-in for the host platform: AbstractReportFormPlugin, written from its callers.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.mvc.report.ReportView;

/** Base of report form plug-ins: form events plus the report's (query, columns, rows, export). */
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    @Override public IReportView getView() { return (IReportView) super.getView(); }
    public ReportQueryParam getQueryParam() { return ((ReportView) super.getView()).getQueryParam(); }
    public boolean verifyQuery(ReportQueryParam queryParam) { return true; }
    public void beforeQuery(ReportQueryParam queryParam) { }
    public void afterQuery(ReportQueryParam queryParam) { }
    public void afterCreateColumn(CreateColumnEvent event) { }
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) { }
    public void packageData(PackageDataEvent packageDataEvent) { }
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) { }
    public void setTreeReportList(TreeReportListEvent event) { }
    public void formatDisplayFilterField(FormatShowFilterEvent evt) { }
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) { }
    /** After a filter scheme's values are put into the model. */
    public void afterSetModelValue(kd.bos.dataentity.entity.DynamicObject scheme) { }
    /** Reads the entry filters of a filter scheme. */
    public void loadOtherEntryFilter(kd.bos.dataentity.entity.DynamicObject scheme) { }
    /** Puts the filter's entry filters (the model's entries) into it. */
    public void setOtherEntryFilter(kd.bos.entity.report.FilterInfo filterInfo) { }
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) { }
}
