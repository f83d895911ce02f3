// Stand-in for the host platform: ReportView, written from its callers.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.report.plugin.ReportViewPluginProxy;

/**
 * A plain report view: its model holds the filter fields, its report list ("reportlistap") the
 * rows of the data plug-in's query; it has the report filter ("reportfilterap") as well. {@link #search()} runs a query as the host does.
 */
public class ReportView extends FormView implements IReportView {
    public static final String REPORT_LIST = "reportlistap";
    private ReportQueryParam queryParam;
    private ExportProgress exportProgress;

    public ReportView(FormShowParameter formShowParameter, IDataModel model) {
        super(formShowParameter, model);
        if (formShowParameter instanceof ReportShowParameter) queryParam = ((ReportShowParameter) formShowParameter).getReportQueryParam();
        if (queryParam == null) queryParam = new ReportQueryParam();
        addControl(REPORT_LIST, new ReportList());
        addControl("reportfilterap", new kd.bos.report.filter.ReportFilter());
    }
    @Override protected FormViewPluginProxy createPluginProxy() { return new ReportViewPluginProxy(); }
    @Override public ReportQueryParam getQueryParam() { return queryParam; }
    /** Runs the query again (search). */
    @Override public void refresh() { search(); }
    public void setQueryParam(ReportQueryParam queryParam) { this.queryParam = queryParam; }
    public ReportList getReportList() {
        for (Control c : controls.values()) if (c instanceof ReportList) return (ReportList) c;
        return null;
    }
    public void setExportProgress(ExportProgress exportProgress) { this.exportProgress = exportProgress; }
    public ExportProgress getExportProgress() { return exportProgress; }
    /** The report's data plug-in, which the report list runs. */
    public void setDataPlugin(AbstractReportListDataPlugin dataPlugin) { getReportList().getListModel().setDataPlugin(dataPlugin); }

    /**
     * Runs a query as the host does on search: the filter is made of the model's header fields,
     * then verifyQuery, beforeQuery, the data plug-in's query through the report list,
     * afterCreateColumn, processRowData and afterQuery (setTreeReportList before the query). Returns false when verifyQuery refused.
     */
    public boolean search() {
        FilterInfo filter = queryParam.getFilter();
        DynamicObject data = getModel().getDataEntity();
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            Object v = data.get(p.getName());
            if (v instanceof DynamicObjectCollection && (p instanceof kd.bos.entity.property.MulBasedataProp
                    || !((DynamicObjectCollection) v).isEmpty() && ((DynamicObjectCollection) v).get(0).containsProperty("fbasedataid"))) {
                DynamicObjectCollection refs = new DynamicObjectCollection(); // a multi-select base data field: the filter holds the objects (null for none)
                for (DynamicObject r : (DynamicObjectCollection) v) refs.add(r.getDynamicObject("fbasedataid"));
                filter.addFilterItem(p.getName(), refs.isEmpty() ? null : refs);
                continue;
            }
            if (!(v instanceof DynamicObjectCollection) || filter.getFilterItem(p.getName()) == null) filter.addFilterItem(p.getName(), v);
        }
        ReportViewPluginProxy proxy = (ReportViewPluginProxy) pluginProxy;
        if (!proxy.fireVerifyQuery(queryParam)) return false;
        proxy.fireBeforeQuery(queryParam);
        kd.bos.report.events.TreeReportListEvent tree = new kd.bos.report.events.TreeReportListEvent();
        pluginProxy.fire(AbstractReportFormPlugin.class, p -> p.setTreeReportList(tree));
        ReportList list = getReportList();
        list.submitTask(queryParam, null);
        List<kd.bos.entity.report.AbstractReportColumn> columns = new ArrayList<>(list.getReportModel().getColumns());
        CreateColumnEvent ce = new CreateColumnEvent(list, queryParam, columns);
        pluginProxy.fire(AbstractReportFormPlugin.class, p -> p.afterCreateColumn(ce));
        DynamicObjectCollection rows = list.getListModel().getRows();
        pluginProxy.fire(AbstractReportFormPlugin.class, p -> p.processRowData(REPORT_LIST, rows, queryParam));
        proxy.fireAfterQuery(queryParam);
        return true;
    }
}
