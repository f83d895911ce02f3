package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;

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

    /** Adds the leaf accounts under the accounts (ids) to leafIds, level by level. */
    public static void getLeafIds(Set<Long> accountIds, Set<Long> leafIds) {
        Set<Long> parents = new HashSet<>(accountIds);
        for (int depth = 0; !parents.isEmpty() && depth < 32; depth++) {
            Set<Long> next = new HashSet<>();
            for (DynamicObject acc : QueryServiceHelper.query("bd_accountview", "id,isleaf", new QFilter("parent", "in", parents).toArray())) {
                (acc.getBoolean("isleaf") ? leafIds : next).add(acc.getLong("id"));
            }
            parents = next;
        }
    }

    /** Those of the accounts (ids) that are leaves themselves. */
    public static Set<Long> getLeafAcct(Set<Long> accountIds) {
        return QueryServiceHelper.query("bd_accountview", "id", new QFilter("id", "in", accountIds).and("isleaf", "=", true).toArray())
                .stream().map(acc -> acc.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * The accounts of the filter: the chosen ones and the leaves under them, or with none chosen
     * all accounts of the account table.
     */
    public static Set<Long> getAcctIDs(FilterInfo filter) {
        DynamicObjectCollection accounts = filter.getDynamicObjectCollection("account");
        if (accounts == null || accounts.isEmpty()) {
            return QueryServiceHelper.query("bd_accountview", "id", new QFilter("accounttable", "=", filter.getLong("accounttable")).toArray())
                    .stream().map(acc -> acc.getLong("id")).collect(Collectors.toSet());
        }
        Set<Long> ids = accounts.stream().map(acc -> acc.getLong("id")).collect(Collectors.toSet());
        getLeafIds(new HashSet<>(ids), ids);
        return ids;
    }

    /** The orgs under the filter's org in the filter's org view (empty without a view). */
    public static Set<Long> getChildOrgId(FilterInfo filter) {
        DynamicObject orgView = filter.getDynamicObject("orgview");
        if (orgView == null) {
            return new HashSet<>();
        }
        return new HashSet<>(AccSysUtil.getChildOrgsByView(filter.getLong("org"), orgView.getLong("id"), "gl_rpt_acaccountcheck"));
    }

    /**
     * The balance rows (select list sel) of the filter's org, book type, account table, accounts
     * and currency, of the assist groups, in force from the start to the end period.
     */
    public static DataSet getBalance(FilterInfo filter, String sel, List<Long> assgrpIds, long startPeriod, long endPeriod) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", filter.getLong("org")));
        filters.add(new QFilter("booktype", "=", filter.getLong("booktype")));
        filters.add(new QFilter("accounttable", "=", filter.getLong("accounttable")));
        filters.add(new QFilter("assgrp", "in", assgrpIds));
        filters.add(new QFilter("period", "<=", endPeriod));
        filters.add(new QFilter("endperiod", ">", startPeriod));
        Set<Long> masterIds = QueryServiceHelper.query("bd_accountview", "masterid", new QFilter("id", "in", getAcctIDs(filter)).toArray())
                .stream().map(acc -> acc.getLong("masterid")).collect(Collectors.toSet());
        filters.add(new QFilter("account", "in", masterIds));
        String currency = filter.getString("currency");
        if (currency != null && !"allcurrency".equals(currency) && !"basecurrency".equals(currency)) {
            filters.add(new QFilter("currency", "=", Long.parseLong(currency)));
        }
        return QueryServiceHelper.queryDataSet(SubsiDiaryHelper.class.getName() + ".getBalance", "gl_balance", sel, filters.toArray(new QFilter[0]), null);
    }
}
