/*
 * Turns the flex "assgrp" column of a report row into printable text. The constructor looks for
 * that column; if it finds one, it flattens nested column groups, builds descriptors for every
 * flex column and an export-mode format context over the package data, then creates one
 * FlexValueFormatter that every getFlexString call shares. When no such column is found,
 * getFlexString always returns an empty string.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.FlexColumnDesc;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.field.format.FieldFormatContext;
import kd.bos.form.field.format.FlexValueFormatter;
import kd.bos.mvc.report.ReportListModel;

/**
 * 核算维度特殊处理
 *
 */
public class FlexPrintFormatter {
    public static final String FLEX_FIELD_KEY="assgrp";
    private final FlexValueFormatter flexValueFormatter;
    private final ReportColumn flexColumn;

    public FlexPrintFormatter(ReportListModel reportListModel, DynamicObjectCollection packageData) {
        // Only the top-level column list is searched, so an "assgrp" column inside a column group
        // is not found and no formatter is built.
        flexColumn = reportListModel.getColumns().stream().filter(c -> c instanceof ReportColumn &&
                ((ReportColumn) c).getFieldKey().equals(FLEX_FIELD_KEY)).map(ReportColumn.class::cast).findAny().orElse(null);
        if (flexColumn != null) {
            List<AbstractColumnDesc> columns = getColumnDesc(getAllReportColumns(reportListModel.getColumns()));
            FieldFormatContext fieldFormatContext = new FieldFormatContext(reportListModel.getItemType(), columns, packageData);
            fieldFormatContext.setForExport(true);
            // The page size equals the package's row count, so the formatter treats the whole
            // package as a single page.
            fieldFormatContext.setPerPageSize(packageData.size());
            flexValueFormatter = new FlexValueFormatter(fieldFormatContext, FLEX_FIELD_KEY);
        }else {
            flexValueFormatter = null;
        }
    }

    public String getFlexString(DynamicObject reportRow) {
        String res="";
        if (flexColumn != null) {
            res = getOriginFlexFieldValue(flexColumn, flexValueFormatter, reportRow);
        }
        return res;
    }

    private String getOriginFlexFieldValue(ReportColumn flexColumn,FlexValueFormatter flexFormatter, DynamicObject dr){
        // The flex property and its base property key both come from the column's field property.
        Object displayValue =  flexFormatter.getDisplayValueForReport(dr,(FlexProp) flexColumn.getFieldProperty(),((FlexProp) flexColumn.getFieldProperty()).getBasePropertyKey());
        String flexStr;
        // A list result is joined with one element per line, for example [a, b] becomes "a\nb";
        // any other value uses toString.
        if (displayValue instanceof ArrayList) {
            flexStr = String.join("\n", (ArrayList<String>) displayValue);
        } else {
            flexStr = displayValue.toString();
        }
        return flexStr;
    }

    private List<AbstractColumnDesc> getColumnDesc(List<ReportColumn> cols) {
        List<AbstractColumnDesc> columns = new ArrayList<>(cols.size());

        for (ReportColumn reportColumn : cols) {
            DynamicProperty fieldProperty = reportColumn.getFieldProperty();
            // Only flex columns get descriptors; all other columns are left out of the format
            // context.
            if (fieldProperty instanceof FlexProp) {
                columns.add(new FlexColumnDesc(reportColumn.getFieldKey(), fieldProperty, fieldProperty, ((FlexProp) fieldProperty).getBasePropertyKey()));
            }
        }
        return columns;
    }

    /**
     * Flattens column groups depth-first and keeps column order; entries that are neither plain
     * columns nor groups are dropped.
     */
    private List<ReportColumn> getAllReportColumns(List<AbstractReportColumn> columns){
        List<ReportColumn> list = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                list.add((ReportColumn) column);
            } else if (column instanceof ReportColumnGroup) {
                ReportColumnGroup group = (ReportColumnGroup) column;
                list.addAll(getAllReportColumns(group.getChildren()) );
            }
        }
        return list;
    }
}
