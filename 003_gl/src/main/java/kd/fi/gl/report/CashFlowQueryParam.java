/*
 * Extends the daily query parameters with cash flow report options read from the filter: display
 * flags, item level, and a map of selected assist values per dimension built from the flex filter
 * items. getAssgrpIds turns that map into assist group ids by querying gl_assist_bd once per
 * dimension and inner-joining the results on the group id. getCashflowItems finds leaf cash flow
 * items whose configured assist fields overlap the queried dimensions. Both return null when no
 * dimension is filtered, and the ORM triple for gl_cashflow is built once in the constructor and
 * only read afterwards.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.util.FlexUtils;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 现金流量表查询参数
 *
 */
public class CashFlowQueryParam extends DailyRptQueryParam {

    /**显示项目层级 */
    private int itemLevel;

    /** 核算维*/
    private Map<String, Set<Long>> assistMap = new LinkedHashMap<>(16);

    /** true 按会计年度期间查询 false 按日期查询*/
    private boolean isQueryByPeriod;

    /** 是否从初始化余额表查询数据 */
    private boolean isQueryFromInit;

    /** true 不展示内部往来单据数据 */
    private boolean isUnShowInsideCf;

    /** true 只展示内部往来单据 */
    private boolean isOnlyShowInsideCf;

    /** true 不显示零金额数据 */
    private boolean noZeroAmount;

    /** 辅助核算拆分 */
    private Map<String, List<Object>> comassistMap ;

    /** 动态实体、查询条件、返回字段 */
    private Triple<MainEntityType, List<QFilter>, List<String>> cashflowOrmInfo;
    public CashFlowQueryParam() {
    }

    public CashFlowQueryParam(FilterInfo filterInfo, String entityId, ReportQueryParam param) {
        super(filterInfo, entityId);
        this.isQueryByPeriod = filterInfo.getBoolean("isquerybyperiod");
        this.isUnShowInsideCf = filterInfo.getBoolean("unshowinsidecf");
        this.isOnlyShowInsideCf = filterInfo.getBoolean("onlyshowinsidecf");
        this.itemLevel = filterInfo.getInt("itemlevel");
        this.noZeroAmount = filterInfo.getBoolean("nodisplayforzero");
        List<FilterItemInfo> items = filterInfo.getFlexFilterItems();
        // Every flex filter item becomes one assistMap entry keyed by its property name; insertion
        // order decides which dimension is the join base in queryAssistGroupSet, and a repeated
        // name keeps only the last value set.
        for (FilterItemInfo filterItemInfo : items) {
            String propName = filterItemInfo.getPropName();
            // The value is cast without a check; a null or empty set is kept as is and later means
            // no restriction on that dimension's values.
            Set<Long> value = (Set<Long>) filterItemInfo.getValue();
            assistMap.put(propName, value);
        }
        // Built from the report-level param rather than the filter, and handed out unchanged by
        // getCashflowOrmInfo.
        this.cashflowOrmInfo = FlexUtils.buildDynamicORMAssistOnBalance(param, "gl_cashflow", false);
    }

    public int getItemLevel() {
        return itemLevel;
    }

    public void setItemLevel(int itemLevel) {
        this.itemLevel = itemLevel;
    }

    public boolean isQueryByPeriod() {
        return isQueryByPeriod;
    }

    public void setQueryByPeriod(boolean queryByPeriod) {
        isQueryByPeriod = queryByPeriod;
    }

    public boolean isUnShowInsideCf() {
        return isUnShowInsideCf;
    }

    public void setUnShowInsideCf(boolean isUnShowInsideCf) {
        this.isUnShowInsideCf = isUnShowInsideCf;
    }

    @Override
    public boolean isNoZeroAmount() {
        return noZeroAmount;
    }

    /**
     * 获取核算维组合
     *
     * @return
     */
    public Set<Long> getAssgrpIds() {
        Set<Long> result = new HashSet<>();
        // Null, not an empty set, means assist groups are not shown or no dimension was filtered;
        // the guard also protects queryAssistGroupSet, which reads the first data set and would
        // fail on an empty map.
        if (!isShowAssist() || assistMap.isEmpty()) {
            return null;
        }

        DataSet dataSet = queryAssistGroupSet();
        // Only groups present in every dimension's data set reach this loop, because
        // queryAssistGroupSet inner-joins them.
        for (Row row : dataSet) {
            result.add(row.getLong("assisthg"));
        }

        // 如果所有核算维都选择(全部)则查询核算维为0的数据
        boolean hasvalue = false;
        for (Entry<String, Set<Long>> entry : assistMap.entrySet()) {
            Set<Long> value = entry.getValue();
            if (value != null && value.size() > 0) {
                hasvalue = true;
                break;
            }
        }
        // When no dimension has a selected value, 0 is added so rows without an assist group match
        // too; e.g. {f1: empty, f2: null} yields every group with nonzero values for both types
        // plus 0.
        if (!hasvalue) {
            result.add(0L);
        }
        return result;
    }

    /**
     * 核算维组合查询
     * 
     * @return
     */
    private DataSet queryAssistGroupSet() {
        List<DataSet> dsList = new ArrayList<DataSet>(assistMap.size());
        for (Entry<String, Set<Long>> entry : assistMap.entrySet()) {
            Set<Long> value = entry.getValue();
            DataSet ds = queryAssistSet(entry.getKey(), value);
            dsList.add(ds);
        }

        // The first dimension's set is the join base; with a single dimension it is returned
        // unjoined, with columns assisthg, asstype and assval.
        DataSet ds = dsList.get(0);
        List<String> fieldList = new ArrayList<String>();
        fieldList.add("assisthg");
        fieldList.add("assval");
        if (dsList.size() >= 2) {
            for (int i = 1; i < dsList.size(); i++) {
                List<String> list = new ArrayList<String>();
                // Each joined set contributes its assval renamed with its index, while fieldList
                // carries the earlier columns on the left side; with three dimensions the result
                // ends as assisthg, assval, assval1, assval2.
                list.add("assval assval" + i);

                ds = ds.join(dsList.get(i), JoinType.INNER).on("assisthg", "assisthg")
                    .select(fieldList.toArray(new String[0]), list.toArray(new String[0])).finish();
                fieldList.add("assval" + i);
            }
        }
        return ds;
    }

    /**
     * 核算维查询
     *
     * @param ffield 类型
     * @param assval 核算项
     * @return
     */
    private DataSet queryAssistSet(String ffield, Set<Long> assval) {
        // hg is aliased to assisthg so every dimension's set shares the same join key.
        String fields = "hg assisthg,asstype,assval";
        // 过滤条件
        ArrayList<QFilter> qfList = new ArrayList<QFilter>();

        QFilter qFilter = new QFilter("asstype", "=", ffield);
        qfList.add(qFilter);

        // A null or empty value set adds no value filter, so every group of that type qualifies.
        if (assval != null && assval.size() > 0) {
            qFilter = new QFilter("assval", "in", assval);
            qfList.add(qFilter);
        }

        // Zero values are always excluded, so a group whose value for this type is 0 drops out of
        // the inner join.
        qFilter = new QFilter("assval", "!=", 0);
        qfList.add(qFilter);

        return QueryServiceHelper.queryDataSet(this.getClass().getName() + "gl_assist_bd", "gl_assist_bd", fields, qfList.toArray(new QFilter[0]), null);
    }

    public long getPeriodIdByQueryType() {
        // In period mode the start period is used; otherwise it is the period containing the begin
        // date, which is 0 when no period matched.
        return this.isQueryByPeriod ? this.getStartPeriod() : this.getPeriodId();
    }

    public long getPeriodEndIdByQueryType() {
        // In period mode this also returns the start period; otherwise it is the period of the end
        // date or, if none, the period type's maximum period.
        return this.isQueryByPeriod ? this.getStartPeriod() : this.getPeriodEndId();
    }

    public boolean isQueryFromInit() {
        return isQueryFromInit;
    }

    public void setQueryFromInit(boolean queryFromInit) {
        isQueryFromInit = queryFromInit;
    }

    public Map<String, List<Object>> getComassistMap() {
        return comassistMap;
    }

    public void setComassistMap(Map<String, List<Object>> comassistMap) {
        this.comassistMap = comassistMap;
    }

    public boolean isOnlyShowInsideCf() {
        return isOnlyShowInsideCf;
    }

    public void setOnlyShowInsideCf(boolean onlyShowInsideCf) {
        isOnlyShowInsideCf = onlyShowInsideCf;
    }

    @Override
    public List<String> getCommonAssistKeys() {
        if (!isShowComassist()) {
            // A new empty list is returned when combined assist is not shown, so no keys come from
            // the superclass.
            return new ArrayList<>();
        }
        return super.getCommonAssistKeys();
    }

    /**
     * 根据核算项组合获取现金流项目
     *
     * @return
     */
    public Set<Long> getCashflowItems() {
        // Null when no dimension is queried, matching getAssgrpIds.
        if (assistMap == null || assistMap.isEmpty()) {
            return null;
        }
        // 获取核算项目
        Set<String> flex = assistMap.keySet();
        Set<Long> cashflowMasterid = new HashSet<>(32);
        // Uses the base-data filter of the first org only, so getOrgs() must hold at least one
        // org. It keeps leaf items flagged as assist items and sorts by masterid so each item's
        // assist-entry rows arrive together; the data set is closed by the try block.
        try (
                // 根据会计主体查询现金流基础资料，及配置的现金流核算项
                DataSet ds = QueryServiceHelper.queryDataSet("CashFlowQueryParam", "gl_cashflowitem",
                        "masterid,assistentry.asstypeid.flexfield flexfield",
                        new QFilter[] {BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", getOrgs().get(0)),
                                new QFilter("isleaf", "=", true), new QFilter("isassist", "=", true)},
                        "masterid"))
        {
            // masterid 0 marks that no item has been read yet; flexfields collects the current
            // item's fields.
            long masterid = 0;
            Set<String> flexfields = new HashSet<String>(5);
            for (Row row : ds) {
                // On a new masterid the previous item is checked and added if any of its fields is
                // queried; e.g. rows (5,f1),(5,f2),(7,f3) with dimensions {f2} add 5 when the row
                // for 7 arrives.
                if (masterid != row.getLong("masterid")) {
                    if (masterid != 0 && cantainsAssgrp(flexfields, flex)) {
                        cashflowMasterid.add(masterid);
                    }
                    masterid = row.getLong("masterid");
                    flexfields.clear();
                }
                flexfields.add(row.getString("flexfield"));
            }
            // The last item has no following row to trigger the check, so it is tested here; in
            // the example item 7 with {f3} is not added, giving {5}.
            if (masterid != 0 && cantainsAssgrp(flexfields, flex)) {
                cashflowMasterid.add(masterid);
            }
        }
        return cashflowMasterid;
    }

    public Triple<MainEntityType, List<QFilter>, List<String>> getCashflowOrmInfo() {
        return cashflowOrmInfo;
    }

    /**
     * 现金流项目包含任一查询的核算维
     *
     * @param flexfields
     * @param flexs
     * @return
     */
    private boolean cantainsAssgrp(Set<String> flexfields, Set<String> flexs) {
        // True as soon as one queried dimension appears among the item's fields, i.e. when the two
        // sets overlap; false for an empty dimension set.
        for (String flex : flexs) {
            if (flexfields.contains(flex)) {
                return true;
            }
        }
        return false;
    }

}
