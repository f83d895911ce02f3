/*
 * Builds multi-organization general-ledger balance reports from a detail DataSet by adding
 * subtotal and grand-total rows. initBookRef resolves the accounting organizations, records each
 * one's base currency and start period, and classifies the scope. The scope is a single entity, a
 * virtual group sharing one base currency, or a virtual group with mixed base currencies. That
 * classification, held in orgType, orgCurMap and curType, then decides which summary sets
 * getResult builds and which amount columns they sum. Every summary row carries a code in the
 * total column: 1 for detail, 3 for organization, 4 for currency, 5 for account. The grand total
 * is built from its own set of rows with total set to 1. sumField and the grouping fields must be
 * set before getResult runs, because every summary reads them.
 */
package kd.fi.gl.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.AccBalanceSumUpHelper;
import kd.fi.gl.util.BiTreeNode;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.vo.OrgVO;

public class MulOrgQPRpt extends QueryParamRpt implements Serializable {

    private static final long             serialVersionUID  = 2L;
    private static final Log              LOG               = LogFactory.getLog(MulOrgQPRpt.class);

    /**
     * Organization tree used for step-by-step sum-up; it is built only in the constructor and only
     * when the org tree is shown, so otherwise it stays null.
     */
    private BiTreeNode<Long, OrgVO>       sumUpView;

    @SuppressWarnings("rawtypes")
    public BiTreeNode getSumUpView() {
        return sumUpView;
    }

    /**
     * Comma list of amount fields with a "#" placeholder, which getSumBy and gainOrgSumSet replace
     * with "for" (original currency) or "local" (base currency).
     */
    private String                  sumField;
    private String                  defaultSumField   = "";
    /**
     * Account grouping keys placed first in every group-by; a trailing empty defGrpField adds
     * nothing because String.split drops trailing empty strings.
     */
    private String                  accGrpField       = "account,number,name,dc,level,parentid";
    private static final String     curGrpField       = "currencyid";
    /**
     * Sort column holding the row-kind code, sorted descending as the last key so that, for equal
     * earlier keys, a higher code comes before a lower one.
     */
    private static final String     orderBy           = "total";
    /**
     * Extra comma-separated group and sort keys; an empty string means none.
     */
    private String                  defGrpField       = "";

    public MulOrgQPRpt() {
    }

    @SuppressWarnings("unchecked")
    public MulOrgQPRpt(FilterInfo filterInfo, String entityId) {
        super(filterInfo, entityId);
        if (isShowOrgTree()) {
            List<Long> filteredOrgs = getOrgs();
            Long orgViewId = getOrgViewId();
            sumUpView = AccBalanceSumUpHelper.computeSumUpStepViewOrgStructByAccountView(new HashSet<>(filteredOrgs), orgViewId);
        }
    }

    /**
     * 初始化组织-本位币及组织-启用期间映射
     */
    @Override
    protected final void initBookRef(FilterInfo filterInfo) {
        // childOrg must be resolved first, because the book lookup below only covers those
        // organizations.
        init(filterInfo);
        List<AccountBookInfo> books = AccSysUtil.getBookFromAccSys(childOrg, getBookType());
        orgCurMap = new HashMap<>(books.size());
        orgStartPeriodMap = new HashMap<>(books.size());
        for (AccountBookInfo bookInfo : books) {
            long orgId = bookInfo.getOrgId();
            long bcId = bookInfo.getBaseCurrencyId();
            long spId = bookInfo.getStartPeriodId();
            orgCurMap.put(orgId, bcId);
            orgStartPeriodMap.put(orgId, spId);
        }
        List<Long> orgs = getOrgs();
        // A single selected organization counts as an entity only if it has a book of this type;
        // otherwise it is classified by how many distinct base currencies its books have, and no
        // books at all gives VIRTUAL_S.
        if (orgs.size() == 1 && orgCurMap.containsKey(orgs.get(0))) {
            orgType = OrgType.ENTITY;
        } else {
            Set<Long> set = new HashSet<>(orgCurMap.values());
            if (set.size() > 1) {
                orgType = OrgType.VIRTUAL_M;
            } else {
                orgType = OrgType.VIRTUAL_S;
            }
        }
        // 如果按组织分组，又不是单个实体组织
        showOrg = orgType != OrgType.ENTITY && showOrg;

        // 重新设置本位币
        // 实体&虚拟组织使用自己的本位币
        // 混合组织使用按数据设置本位币
        // 本币&外币设置
        if (orgType != OrgType.VIRTUAL_M && orgCurMap.size() > 0) {
            curLocal = orgCurMap.values().iterator().next();
        } else {
            curLocal = 0L;
        }
        // A currency type already set is kept; otherwise the selected currency is NATIVE only when
        // it equals curLocal, so with curLocal 0 it is normally FOREIGN.
        if (curType == null) {
            if (getCurrency() == curLocal) {
                curType = CurType.NATIVE;
            } else {
                curType = CurType.FOREIGN;
            }
        }
    }

    // 科目表部分组织,找到核算组织:存在账簿服务中
    private void init(FilterInfo filterInfo) {
        List<Long> orgs = new ArrayList<>(getOrgs());
        DynamicObject orgViewItem = filterInfo.getDynamicObject("orgview");
        // 多组织
        if (orgs.size() == 1 && orgViewItem != null) {
            childOrg = AccSysUtil.getChildOrgsByView(orgs.get(0), orgViewItem.getLong("id"), entityId);
        } else {// 普通多组织
            List<Long> permOrgList = AccSysUtil.getAcctOrgPkList(entityId, false, PermissonType.VIEW);
            // Removing organizations without view permission before the query limits childOrg to
            // orgs the user may see; an empty result still runs the query with an empty in-list.
            orgs.retainAll(permOrgList);
            QFilter orgFiler = new QFilter("org", "in", orgs);
            QFilter entityFilter = new QFilter("isbizunit", "=", true);
            DynamicObjectCollection btCol = QueryServiceHelper.query("gl_accountbook", "org,bookstype id, bookstype.accounttype type",
                    new QFilter[] { orgFiler, entityFilter });
            // Collecting into a set removes duplicates when an organization has several books.
            childOrg = btCol.stream().map(x -> x.getLong("org")).collect(Collectors.toSet());
        }
    }

    // 根据期间筛选组织
    public Set<Long> getFilteredChildOrg() {
        long endPeriod = getEndPeriod();
        Set<Long> filteredChildOrg = new HashSet<>();
        if (DebugTrace.enable()) {
            LOG.info("orgStartPeriodMap: {}", SerializationUtils.toJsonString(orgStartPeriodMap));
        }
        orgStartPeriodMap.forEach((k, v) -> {
            // endPeriod / TYPE_PERIOD_L * TYPE_PERIOD_L uses integer division to round endPeriod
            // down to a multiple of TYPE_PERIOD_L. An organization is kept only if its start
            // period lies above that floor and at or below endPeriod.
            if (v <= endPeriod && v > endPeriod / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L) {
                filteredChildOrg.add(k);
            }
        });
        return filteredChildOrg;
    }

    @Override
    public List<Long> getAllEntityOrgs() {
        return new ArrayList<>(getFilteredChildOrg());
    }

    public String getSumField() {
        return sumField;
    }

    public void setSumField(String sumField) {
        this.sumField = sumField;
    }

    public void setDefaultSumField(String defaultSumField) {
        this.defaultSumField = defaultSumField;
    }

    public void setDefGrpField(String defGrpField) {
        this.defGrpField = defGrpField;
    }

    public String getDefGrpField() {
        return defGrpField;
    }

    public String getAccGrpField() {
        return accGrpField;
    }

    public void setAccGrpField(String accGrpField) {
        this.accGrpField = accGrpField;
    }

    /**
     * Order matters here: the report-currency field must exist before summing, and currencylocalid
     * is added after the union so detail, subtotal and total rows all receive it.
     */
    public DataSet getResult(DataSet ds, boolean hasTotal) {
        if (isShowRpt()) {
            ds = addCurRptField(ds);
        }
        //计算合计字段
        DataSet result = getSubTotal(ds);
        if (hasTotal) {
            DataSet totalSet = getTotal(ds);
            result = result.union(totalSet);
        }
        result = addCurLocal(orgGrpField, result);
        if (isShowRpt()) {
            result = result.addField("" + getCurRpt(), "currencyrptid");
        }
        // Without the organization breakdown, non-entity scopes keep only the rows whose orgid is
        // 0.
        if (getOrgType() != OrgType.ENTITY && !isShowOrg()) {
            result = result.filter("orgid =0");
        }

        return result;
    }

    /**
     * <pre>
     * 对数据集中的字段进行二次算值, 根据传入的字段进行分组, 并汇总传入的字段
     *
     *
     * </pre>
     *
     * @param ds 需要处理的原始数据集
     * @param groupBy 分组字段, 传入字段组合
     * @param sumBy 汇总字段, 传入字段组合
     * @return 分组汇总后的数据集
     */
    public static DataSet gainSumSet(DataSet ds, String[] groupBy, String[] sumBy) {
        // 保存old字段集, 后续通过field加工newFields
        Field[] oldFields = ds.getRowMeta().getFields();

        // 将分组字段和累加字段汇总
        String[] sel = new String[groupBy.length + sumBy.length];
        System.arraycopy(groupBy, 0, sel, 0, groupBy.length);
        System.arraycopy(sumBy, 0, sel, groupBy.length, sumBy.length);
        GroupbyDataSet groupbyDataSet = ds.select(sel).groupBy(groupBy);

        // 遍历累加字段, 完成聚合运算
        for (String sum : sumBy) {
            groupbyDataSet.sum(sum);
        }

        DataSet finish = groupbyDataSet.finish();
        finish = ReportUtils.gainSumSetHelper(finish, oldFields);
        return finish;
    }

    // 添加本位币字段：混合组织按组织关联本位币，其余使用统一本位币
    @Override
    public DataSet addCurLocal(String orgField, DataSet ds) {
        // For mixed currencies the local currency depends on the organization, so it is joined per
        // org, and only when org rows are shown. Otherwise the dataset is returned without
        // currencylocalid.
        if (getOrgType() == OrgType.VIRTUAL_M) {
            if (isShowOrg() || isShowOrgTree()) {
                ds = addCurLocalField(orgField, ds);
            }
        } else {
            long currencyId;
            if (!orgCurMap.isEmpty()) {
                currencyId = orgCurMap.entrySet().iterator().next().getValue();
            } else {
                currencyId = 0L;
            }
            // The currency id is added as a literal expression, so every row gets the same value,
            // and 0 when there are no books.
            ds = ds.addField("" + currencyId, "currencylocalid");
        }
        return ds;
    }

    public DataSet getTotal(DataSet ds) {
        if (!isShowLeafAccount()) {
            // Keeping the rows at the chosen level plus leaf rows above it means each branch is
            // counted once. For example, with level 2, a level-1 leaf is kept but its level-2
            // children would be counted instead of a non-leaf level-1 parent.
            ds = ds.filter("level = " + getAccountLevel() + " or (" + "level < " + getAccountLevel() + " and isleaf = true)");
        }
        return gainTotalSumSet(ds.addField("1", "total"));
    }

    private DataSet addCurLocalField(String orgField, DataSet ds) {
        DataSet orgCurDs = createOrgCur();
        List<String> cols = GLUtil.getDataSetCols(ds);
        // The LEFT join keeps rows whose organization is missing from orgCurMap; only the original
        // columns plus currencylocalid are selected.
        return ds.join(orgCurDs, JoinType.LEFT).on(orgField, orgGrpField)
                .select(cols.toArray(new String[0]), new String[] { "currencylocalid" }).finish();
    }

    // 组织-本位币数据集
    public DataSet createOrgCur() {
        String[] fieldNames = { orgGrpField, "currencylocalid" };
        DataType[] dataTypes = { DataType.LongType, DataType.LongType };
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes);
        // Builds an in-memory two-column Long dataset, one row per organization that has a book.
        DataSetBuilder builder = Algo.create(getClass().getName() + "addCurLocalField").createDataSetBuilder(rowMeta);
        for (Map.Entry<Long, Long> entry : orgCurMap.entrySet()) {
            builder.append(new Object[] { entry.getKey(), entry.getValue() });
        }
        return builder.build();
    }

    private String[] getSumBy(boolean isGroupByCur) {
        String field = sumField;
        String str = defaultSumField;
        // Example: with defaultSumField empty, sumField "x#", isGroupByCur true and a non-mixed
        // scope, the result is "forx,localx". Local sums are left out when base currencies are
        // mixed.
        if (isGroupByCur) { // 按原币
            str = str.equals("") ? str : (str + ",");
            str = str + field.replace("#", "for");
        }
        if (getOrgType() != OrgType.VIRTUAL_M) { // 按本币
            str = str.equals("") ? str : (str + ",");
            str = str + field.replace("#", "local");
        }
        return str.equals("") ? new String[0] : str.split(",");
    }

    public DataSet getSubTotal(DataSet ds) {
        DataSet sumDs;
        DataSet accountSumSet = gainAccountSumSet(ds);
        DataSet curSumSet;
        if (getCurType() == CurType.ALL) {
            // 科目+核算项目+币别
            curSumSet = gainCurSumSet(ds);
        } else {
            // "1 != 1" produces an empty set that keeps the account set's columns, so the unions
            // below still line up.
            curSumSet = accountSumSet.filter("1 != 1");
        }
        DataSet orgSumSet;
        if (getOrgType() != OrgType.ENTITY) {
            orgSumSet = gainOrgSumSet(ds);
        } else {
            orgSumSet = accountSumSet.filter("1 != 1");
        }
        // Detail rows are tagged 1 but are only unioned in when assist or quantity columns are
        // shown, and then only for the accounts that filterDataSet keeps.
        ds = ds.addField("1", "total");
        if (getCurType() == CurType.ALL) {
            if (isShowAssist() || isShowQty()) {
                ds = filterDataSet(ds);
                sumDs = ds.union(accountSumSet).union(curSumSet).union(orgSumSet);
            } else {
                sumDs = accountSumSet.union(curSumSet).union(orgSumSet);
            }
        } else {
            if (isShowAssist() || isShowQty()) {
                ds = filterDataSet(ds);
                sumDs = ds.union(accountSumSet).union(orgSumSet);
            } else {
                sumDs = accountSumSet.union(orgSumSet);
            }
        }
        // getDefOrders returns a new list on each call, so these appends never change defGrpField.
        List<String> orderList = getDefOrders();
        orderList.add("number");
        orderList.add("account");
        if (!isSynCurrency()) {
            orderList.add(curGrpField); // 币别
        }
        if (orgType != OrgType.ENTITY) {
            orderList.add(orgGrpField);// 核算组织
        }
        if (isShowAssist()) {
            orderList.add("assgrp");// 辅助项
        }
        orderList.add(orderBy + " desc");
        sumDs = sumDs.orderBy(orderList.toArray(new String[0]));
        // Applied after summing, so rows below the chosen level still feed the totals but are not
        // shown.
        if (!isShowLeafAccount()) {
            sumDs = sumDs.filter("level <= " + getAccountLevel());
        }
        return sumDs;
    }

    private List<String> getDefOrders() {
        List<String> defaultOrders = new ArrayList<>();
        if (!"".equals(defGrpField)) {
            defaultOrders.addAll(Arrays.asList(defGrpField.split(",")));
        }
        return defaultOrders;
    }

    // @note 核算组织合计, 通过分组来达到合计效果
    private DataSet gainOrgSumSet(DataSet ds) {
        String[] groupBy;
        // 核算组织合计，通过分组来达到合计效果
        if (getCurType() == CurType.BASE) {
            // BASE omits the currency key so that, per organization, currencies are summed
            // together; every other type keeps them apart. Both original and local amounts are
            // summed here, whatever the scope.
            groupBy = (accGrpField + "," + orgGrpField + "," + defGrpField).split(",");
        } else {
            groupBy = (accGrpField + "," + curGrpField + "," + orgGrpField + "," + defGrpField).split(",");
        }
        String[] sumBy = (sumField.replace("#", "for") + "," + sumField.replace("#", "local") + "," + defaultSumField).split(",");
        DataSet finish = gainSumSet(ds, groupBy, sumBy);
        return finish.addField("3", "total");
    }

    // 科目+核算项目+币别
    private DataSet gainCurSumSet(DataSet ds) {
        String[] groupBy = (accGrpField + "," + curGrpField + "," + defGrpField).split(",");
        String[] sumBy = getSumBy(true);
        DataSet finish = gainSumSet(ds, groupBy, sumBy);
        return finish.addField("4", "total");
    }

    // @note 科目(+币别)合计, 通过分组来达到合计效果
    private DataSet gainAccountSumSet(DataSet ds) {
        String[] groupBy;
        // Only FOREIGN groups by currency and sums original-currency fields. Other types sum only
        // default and local fields, so for a mixed scope that may leave just defaultSumField.
        String[] sumBy = getSumBy(curType == CurType.FOREIGN);
        if (curType == CurType.FOREIGN) {
            groupBy = (accGrpField + "," + curGrpField + "," + defGrpField).split(",");
        } else {
            groupBy = (accGrpField + "," + defGrpField).split(",");
        }
        DataSet finish = gainSumSet(ds, groupBy, sumBy);
        return finish.addField("5", "total");
    }

    // @note 总计行
    private DataSet gainTotalSumSet(DataSet ds) {
        String[] sumBy = getSumBy(curType == CurType.FOREIGN);
        // When not showing by debit/credit, each balance column becomes its net against the
        // opposite side, clamped at zero. For example, begindebit 100 and begincredit 30 give
        // begindebit 70 and begincredit 0.
        if (!isShowDataByDC()) {
            List<String> sel = new ArrayList<>();
            Field[] fields = ds.getRowMeta().getFields();
            for (Field field : fields) {
                String name = field.getName().toLowerCase();
                if (name.startsWith("begin") || name.startsWith("end") || name.startsWith("yearbegin")) {
                    String opName = name.contains("debit") ? name.replace("debit", "credit") : name.replace("credit", "debit");
                    sel.add("case when (" + name + " - " + opName + ") >= 0 then (" + name + "-" + opName + ") else 0.0 end as " + name);
                } else {
                    sel.add(name);
                }
            }
            String[] groupBy;
            if (curType == CurType.FOREIGN) {
                groupBy = (accGrpField + "," + curGrpField + "," + defGrpField).split(",");
            } else {
                groupBy = (accGrpField + "," + defGrpField).split(",");
            }
            // Without org rows the data is first collapsed per account (and currency), so the
            // netting acts on account totals rather than on each organization's row.
            if (!isShowOrg()) {
                ds = gainSumSet(ds, groupBy, sumBy);
            }
            ds = ds.select(sel.toArray(new String[0]));
        }
        String[] groupBy;
        if (curType == CurType.FOREIGN) {
            // Every row reaching here has total 1, so grouping by total gives one grand-total row,
            // or one per currency for FOREIGN.
            groupBy = new String[] { "total", curGrpField };
        } else {
            groupBy = new String[] { "total" };
        }
        DataSet finish = gainSumSet(ds, groupBy, sumBy);
        Field[] fields = finish.getRowMeta().getFields();
        List<String> sel = new ArrayList<>();
        for (Field field : fields) {
            String name = field.getName();
            // The name column is replaced by the localized literal for the total label; the
            // field-name check ignores case.
            if (name.toLowerCase(Locale.ENGLISH).equals("name")) {
                sel.add("'" + ReportMulLang.getHeJi() + "' " + name);
            } else {
                sel.add(name);
            }
        }
        return finish.select(sel.toArray(new String[0]));
    }

    private DataSet filterDataSet(DataSet ds) {
        DataSet filterDs;
        if (isShowAssist()) {
            if (isShowQty()) {
                // The grouping runs on a copy so ds itself is still available for the final
                // account filter. An account passes when its summed assgrp or measureunit is
                // non-zero.
                filterDs = ds.copy().select("account,assgrp,measureunit").groupBy(new String[] { "account" }).sum("assgrp").sum("measureunit")
                        .finish().filter("assgrp != 0 or measureunit != 0");
            } else {
                filterDs = ds.copy().select("account,assgrp").groupBy(new String[] { "account" }).sum("assgrp").finish().filter("assgrp != 0");
            }
        } else if (isShowQty()) {
            filterDs = ds.copy().select("account,measureunit").groupBy(new String[] { "account" }).sum("measureunit").finish()
                    .filter("measureunit != 0");
        } else {
            return ds;
        }
        List<Long> accIds = new ArrayList<>();
        for (Row filterD : filterDs) {
            Long account = filterD.getLong("account");
            accIds.add(account);
        }
        // The ids are turned into an SQL-style list, for example [101, 205] becomes "(101, 205)".
        // With no ids, "(0)" is used so the in-clause stays valid.
        String accStr = "(0)";
        if (accIds.size() > 0) {
            accStr = accIds.toString();
            accStr = accStr.replace("[", "(").replace("]", ")");
        }
        ds = ds.filter("account in " + accStr);
        return ds;
    }

    private Set<Long> periods;

    public Set<Long> getPeriods() {
        return periods;
    }

    public void setPeriods(Set<Long> periods) {
        this.periods = periods;
    }

}
