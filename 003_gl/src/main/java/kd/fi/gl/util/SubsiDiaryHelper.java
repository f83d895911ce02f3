package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 明细账类报表辅助：引出标识、组织类核算维度的组织视图
 */
public class SubsiDiaryHelper {

    private static final String EXPORT_KEY = "exportexcel";

    /**
     * Whether the report runs for export: the "exportexcel" filter item holds a flag (a row switch
     * sets it to the text "null").
     */
    public static boolean isExport(FilterInfo filter) {
        Object flag = getExportFlag(filter);
        return flag != null && !"null".equals(flag.toString()) && !flag.toString().isEmpty();
    }

    /**
     * Whether the export covers all rows of the left tree (flag "all").
     */
    public static boolean isExportAll(FilterInfo filter) {
        return "all".equals(String.valueOf(getExportFlag(filter)));
    }

    private static Object getExportFlag(FilterInfo filter) {
        FilterItemInfo item = filter == null ? null : filter.getFilterItem(EXPORT_KEY);
        return item == null ? null : item.getValue();
    }

    /**
     * The org function (view) configured on the assist type of that flex field and value source;
     * null when none is set.
     */
    public static String getOrgViewId(String valueType, String valueSource, String flexField) {
        DynamicObject asstType = QueryServiceHelper.queryOne("bd_asstacttype", "orgfunc",
                new QFilter("flexfield", "=", flexField).and("valuetype", "=", valueType).and("valuesource", "=", valueSource).toArray());
        if (asstType == null || Objects.equals(asstType.getLong("orgfunc"), 0L)) {
            return null;
        }
        return String.valueOf(asstType.getLong("orgfunc"));
    }

    /**
     * Adds a column per assist type chosen in the filter's flex items, keyed by the type's property
     * (the alias the assist values are selected under): a base data column of the type's entity,
     * or a text column for typed-in assists.
     */
    public static void createAccountancyTypeColumns(List<AbstractReportColumn> columns, FilterInfo filterInfo) {
        List<String> props = new ArrayList<>();
        filterInfo.getFlexFilterItems().forEach(item -> props.add(item.getPropName()));
        Map<String, FlexProperty> flexProps = FlexUtils.batchGetFlexProperty(props.toArray(new String[0]));
        for (String prop : props) {
            FlexProperty flexProp = flexProps.get(prop);
            boolean isText = flexProp == null || "3".equals(flexProp.getValueType());
            ReportColumn column = new ReportColumn();
            column.setCaption(flexProp == null ? new LocaleString(prop) : flexProp.getName());
            column.setFieldKey(prop);
            column.setFieldType(isText ? "text" : "basedata");
            if (!isText) {
                column.setEntityId(flexProp.getValueSource());
            }
            column.setFreeze(true);
            columns.add(column);
        }
    }
}
