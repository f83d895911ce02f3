/*
 * Report plugin for the sub-ledger list. It pairs a detail query with a total query through the
 * base class and converts the selected account between the object and text forms. It also adjusts
 * the visible columns from the filter options. A single account is stored as its id, and a
 * collection as ids each followed by "|". Deserialising turns these back into objects loaded from
 * the account cache. getColumns hides or shows columns found by walking nested column groups, then
 * appends a hidden entry-id column and the custom columns.
 */
package kd.fi.gl.report.subledger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.subsidiary.DetailQuery;
import kd.fi.gl.report.subsidiary.TotalCalculateReportPlugin;
import kd.fi.gl.util.ReportFieldSettingUtil;

public class SubLedgerReportListDataPlugin extends TotalCalculateReportPlugin<Object> {

    public SubLedgerReportListDataPlugin() {
        // Detail rows come from the first query and total rows from the second; the base class
        // decides when each one runs.
        super(new SubLedgerDetailQuery(), new SubLedgerTotalQuery());
    }


    @Override
    protected String serializeSelectObj(Object obj) {
        // A single account gives "123"; a collection of 123 and 456 gives "123|456|", and even one
        // element keeps the trailing bar, so it reads back as a collection.
        StringBuilder builder = new StringBuilder();
        if (obj instanceof DynamicObject) {
            builder.append(((DynamicObject) obj).getLong("id"));
        }
        if (obj instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) obj).forEach(dyo -> builder.append(dyo.getLong("id")).append("|"));
        }
        return builder.toString();
    }

    @Override
    protected Object deSerializeSelectObj(String str) {
        // The bar alone separates a collection from a single id, which is why serialisation always
        // writes the trailing bar for collections.
        if (str.contains("|")) {
            // The trailing bar is cut before splitting, so "123|456|" yields the ids 123 and 456.
            Object[] ids = Arrays.stream(str.substring(0, str.length() - 1).split("\\|")).mapToLong(Long::parseLong).boxed().toArray();
            Map<Object, DynamicObject> entityMap = BusinessDataServiceHelper.loadFromCache(ids, "bd_accountview");
            DynamicObjectCollection dyos = null;
            // Entities are added in the order of the serialised ids, and the collection's type is
            // taken from the first one loaded.
            for (Object id : ids) {
                DynamicObject entity = entityMap.get(id);
                assert entity != null;
                if (dyos == null) {
                    dyos = new DynamicObjectCollection(entity.getDynamicObjectType(), null);
                }
                dyos.add(entity);
            }
            return dyos;
        } else {
            return BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(str), "bd_accountview");
        }
    }

    @Override
    protected boolean needCalculateTotalWithDetailAfterDetailQuery(DetailQuery<Object> detailQuery) {
        // Totals are recalculated from the details unless the context reports that the total row
        // was removed.
        return !Boolean.parseBoolean(getContext().query("totalRowRemoved").toString());
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        FilterInfo filter = getQueryParam().getFilter();
        // With no filter items there are no options to apply, so the columns are returned
        // unchanged.
        if (filter.getFilterItems().isEmpty()) {
            return columns;
        }

        QueryParamRpt qpRpt = new QueryParamRpt(filter);
        // Leaf columns are gathered from all group levels, so the hide rules also reach columns
        // nested inside groups.
        List<ReportColumn> list = getAllReportColumns(columns);
        for (ReportColumn column : list) {
            String fieldKey = column.getFieldKey();
            switch (fieldKey) {
                case "opacctname":
                case "opassgrp":
                    column.setHide(!qpRpt.isShowOpAccount());
                    break;
                case "debitrpt":
                case "creditrpt":
                case "endrpt":
                    column.setHide(!qpRpt.isShowRpt());
                    break;
                case "measureunit": //计量单位
                    column.setHide(!qpRpt.isShowQty());
                    break;
                case "endqty": //数量
                case "endprice": //加权平均单价
                    column.setHide(!qpRpt.isShowSumQty());
                    break;
                default:
                    break;

            }
        }
        // The hidden fentryid column uses the same alias as the voucher selectors' entry id; it is
        // added after the hide loop, so the loop never touches it.
        columns.add(createVentryColumn());
        columns.addAll(ReportFieldSettingUtil.createCustomColumns("gl_rpt_subledger"));
        // Only the leaf columns gathered before the appended ones are passed to the common-assist
        // adjustment.
        ComAssistTableService.modifyReportColumn(ComAssistTable.get(qpRpt.getAccountTable()), list);
        return columns;
    }

    private ReportColumn createVentryColumn(){
        // 隐藏的分录id列
        ReportColumn ventryColumn = new ReportColumn();
        ventryColumn.setHide(true);
        ventryColumn.setFieldKey("fentryid");
        ventryColumn.setFieldType("text");
        return ventryColumn;
    }
    /**
     * Recurses into column groups; column types other than plain columns and groups are skipped.
     */
    private List<ReportColumn> getAllReportColumns(List<AbstractReportColumn> columns) {
        List<ReportColumn> list = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                list.add((ReportColumn) column);
            } else if (column instanceof ReportColumnGroup) {
                ReportColumnGroup group = (ReportColumnGroup) column;
                list.addAll(getAllReportColumns(group.getChildren()));
            }
        }
        return list;
    }
}
