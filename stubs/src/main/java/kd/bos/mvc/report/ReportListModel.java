// Stand-in for the host platform: ReportListModel, written from its callers.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.TreeModel;

/**
 * The rows of a report list: the host runs the data plug-in's query (getColumns, then query) and
 * keeps the DataSet's rows as objects with one property per field (a base-data column's field holds the object).
 */
public class ReportListModel extends kd.bos.report.AbstractReportModel {
    /** The rows a query gave, kept for the page. */
    public static class ReportTaskResult {
        private final DynamicObjectCollection rows;
        public ReportTaskResult(DynamicObjectCollection rows) { this.rows = rows; }
        public kd.bos.entity.report.ReportRowSet getData(int start, int count) {
            return new kd.bos.entity.report.ReportRowSet(rows.subList(Math.min(start, rows.size()), Math.min(rows.size(), start + count)));
        }
    }
    /** The results of the open report pages. */
    public static class ReportCache {
        public ReportTaskResult getReportTaskResult(String pageId, String listKey) {
            kd.bos.form.IFormView v = kd.bos.mvc.SessionManager.getCurrent().getView(pageId);
            kd.bos.form.control.Control c = v == null ? null : v.getControl(listKey);
            return c instanceof kd.bos.report.ReportList ? ((kd.bos.report.ReportList) c).getListModel().getReportTaskResult() : null;
        }
    }
    private AbstractReportListDataPlugin dataPlugin;
    private ReportQueryParam reportQueryParam;
    private List<AbstractReportColumn> columns = new ArrayList<>(), designColumns = new ArrayList<>();
    private final DynamicObjectCollection rows = new DynamicObjectCollection();
    private final TreeModel treeModel = new TreeModel();

    public ReportTaskResult getReportTaskResult() { return new ReportTaskResult(rows); }
    public void setReportTaskResult(ReportTaskResult result) { if (result != null && result.rows != rows) { rows.clear(); rows.addAll(result.rows); } }
    public ReportCache getReportCache() { return new ReportCache(); }
    public void setDataPlugin(AbstractReportListDataPlugin dataPlugin) { this.dataPlugin = dataPlugin; }
    @Override public ReportQueryParam getReportQueryParam() { return reportQueryParam; }
    @Override public List<AbstractReportColumn> getColumns() { return columns; }
    /** The columns the report's form designs, which the data plug-in gets to adjust. */
    public void setDesignColumns(List<AbstractReportColumn> designColumns) { this.designColumns = designColumns; }
    @Override public int getRowCount() { return rows.size(); }
    @Override public DynamicObject getRowData(int rowIndex) { return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null; }
    /** The rows from start, at most count of them. */
    public DynamicObjectCollection getRowData(int start, int count) {
        DynamicObjectCollection r = new DynamicObjectCollection();
        for (int i = start; i < Math.min(rows.size(), start + count); i++) r.add(rows.get(i));
        return r;
    }
    public DynamicObjectCollection getRows() { return rows; }
    public TreeModel getTreeModel() { return treeModel; }
    /** The type of the rows. */
    public DynamicObjectType getItemType() { return rows.isEmpty() ? new DynamicObjectType("reportrow") : rows.get(0).getDynamicObjectType(); }

    /** Runs the data plug-in for the parameter and keeps its rows. */
    public void query(ReportQueryParam param, Object selectedObj) {
        reportQueryParam = param;
        rows.clear();
        if (dataPlugin == null) return;
        dataPlugin.setQueryParam(param);
        dataPlugin.setSelectedObj(selectedObj);
        try {
            List<Row> batches = new ArrayList<>(); // where the plug-in splits its query (queryBatchBy gives rows), one query per batch row
            DataSet batchBy = dataPlugin.queryBatchBy(param);
            if (batchBy != null) batchBy.forEach(batches::add);
            if (batches.isEmpty()) batches.add(null);
            for (Row batch : batches) {
            if (batch != null) param.byBatchInfo().setCurrentBatchRows(new ArrayList<>(java.util.Collections.singletonList(batch)));
            DataSet ds = dataPlugin.query(param, selectedObj); // the columns after the query, which sets up what they show
            columns = dataPlugin.getColumns(new ArrayList<>(designColumns));
            if (ds != null) {
                String[] names = ds.getRowMeta().getFieldNames();
                DynamicObjectType type = new DynamicObjectType("reportrow");
                java.util.Map<String, String> refs = new java.util.HashMap<>(); // a base-data column shows the object of the row's id
                for (AbstractReportColumn c : columns) if (c instanceof kd.bos.entity.report.ReportColumn && "basedata".equals(((kd.bos.entity.report.ReportColumn) c).getFieldType())) refs.put(((kd.bos.entity.report.ReportColumn) c).getFieldKey(), ((kd.bos.entity.report.ReportColumn) c).getEntityId());
                for (Row row : ds) {
                    DynamicObject o = new DynamicObject(type);
                    for (String n : names) o.set(n, refs.get(n) != null && row.get(n) != null ? kd.bos.servicehelper.BusinessDataServiceHelper.loadSingleFromCache(row.get(n), refs.get(n)) : row.get(n));
                    if (!java.util.Arrays.asList(names).contains("fseq")) o.set("fseq", rows.size() + 1); // the list numbers its rows from 1
                    rows.add(o);
                }
                ds.close();
            }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }
}
