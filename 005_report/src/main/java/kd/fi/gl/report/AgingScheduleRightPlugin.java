/*
 * Builds the data rows of the right-hand grid of a reciprocal aging report. It expands the
 * selected accounts into leaf accounts and assist types, runs a simulated write-off over
 * reciprocal schemes, and splits each remaining balance into undue and overdue day buckets. query
 * drives the steps init, initAgingRange, queryReciprocalBal, getResult and sort. Those steps leave
 * qParam, accounts, accountGroup, assistVOMap and the two range maps on the instance, and
 * getColumns reads that same state to lay out its columns. Detail rows (rowtype 1) are summed per
 * currency into subtotal rows (rowtype 2).
 */
package kd.fi.gl.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.InteTimeZone;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.simulate.WriteOff;
import kd.fi.gl.reciprocal.simulate.balance.vo.AssistVO;
import kd.fi.gl.report.accbalance.treelist.TreeReportHelper;
import kd.fi.gl.util.DataSetUtils;
import kd.fi.gl.util.GLUtil;

/**
 * 往来账龄分析表右部账表
 *
 */
public class AgingScheduleRightPlugin extends AbstractReportListDataPlugin {
    private static final Log LOG = LogFactory.getLog(AgingScheduleRightPlugin.class);
    private static final String ASSVAL = "assval";
    private static final String ASSGRP = "assgrp";

    /**
     * These two words serve as prefixes for the bucket field keys. caculateDetailCol and
     * caculateSubTotal also pick their sum fields by these prefixes, so any field whose name
     * starts with either word gets summed.
     */
    private static final String UNDUE = "undue";
    private static final String OVERDUE = "overdue";
    private static final String ASSIST_TYPE = "bd_asstacttype";   // 辅助核算类型
    private static final String COLKEY_BALTOTAL = "baltotal";
    private static final String COLKEY_UNDUETOTAL = "unduetotal";
    private static final String COLKEY_OVERDUETOTAL = "overduetotal";
    private static final String COLKEY_DIFFDAY = "diffday";
    private static final String COLKEY_CUR = "currencyid";
    private static final String COLKEY_ORG = "orgname";
    private static final String COLKEY_BOOKTYPE = "booktype";
    private static final String COLKEY_ACCOUNT = "accountid";
    private static final String COLKEY_ASSGRP = "assgrp";
    private static final String COLKEY_AMOUNTBAL = "amountbal";
    private static final String COLKEY_AMOUNTBALFOR = "amountbalfor";
    // 业务日期
    private static final String COLKEY_BIZDATE = "bizDate";
    // 逾期日期
    private static final String COLKEY_EXPIREDATE = "expiredate";
    // 行类型 1：明细， 2：小计
    protected static final String COLKEY_ROWTYPE = "rowtype";

    // 辅助核算
    protected Map<String, AssistVO> assistVOMap = new LinkedHashMap<>(8);
    // 未到期账龄分组
    private static final String COLKEY_UNDUE_GROUP = "undue_group";
    // 过期账龄分组
    private static final String COLKEY_OVERDUE_GROUP = "overdue_group";
    /**
     * Maps a bucket key such as overdue0 to its (from, to) day bounds. An item2 of 0 marks the
     * open-ended last bucket. Insertion order is the column order.
     */
    private Map<String, Tuple<Integer, Integer>> overDueRangeMap = new LinkedHashMap<>();
    /**
     * Same layout as overDueRangeMap, but the bounds are negative days, because undue rows have
     * diffday <= 0.
     */
    private Map<String, Tuple<Integer, Integer>> unDueRangeMap = new LinkedHashMap<>();

    /**
     * Created by init from the filter. It supplies the org, book type, account table, currency and
     * the showOrg flag to every later step.
     */
    protected MulOrgQPRpt qParam;

    /**
     * Each caption helper loads its localized text anew on every call.
     */
    private static LocaleString getCurrency() {
        return new LocaleString(ResManager.loadKDString("币别", "AgingScheduleRightPlugin_0", "fi-gl-report", new Object[0]));
    }

    private static LocaleString getBal() {
        return new LocaleString(ResManager.loadKDString("余额", "AgingScheduleRightPlugin_1", "fi-gl-report", new Object[0]));
    }

    private static LocaleString getUnDueTotal() {
        return new LocaleString(ResManager.loadKDString("未到期合计", "AgingScheduleRightPlugin_2", "fi-gl-report", new Object[0]));
    }

    private static LocaleString getOverDueTotal() {
        return new LocaleString(ResManager.loadKDString("过期合计", "AgingScheduleRightPlugin_3", "fi-gl-report", new Object[0]));
    }

    private static LocaleString getUnDue() {
        return new LocaleString(ResManager.loadKDString("未到期", "AgingScheduleRightPlugin_4", "fi-gl-report", new Object[0]));
    }

    private static LocaleString getOverDue() {
        return new LocaleString(ResManager.loadKDString("过期", "AgingScheduleRightPlugin_5", "fi-gl-report", new Object[0]));
    }

    /**
     * Leaf account masterids collected by init. They feed scheme loading and the lookup of
     * end-init orgs.
     */
    private Set<Long> accounts;
    /**
     * Set from QUERY_TYPE. When true, rows are summarised per selected account and then sorted by
     * account number.
     */
    private boolean isExportAll;
    /**
     * Key is a selected account's masterid; value is the leaf masterids under it, or the account
     * itself when it is a leaf.
     */
    private Map<Long, Set<Long>> accountGroup;
    private static final Log logger = LogFactory.getLog(AgingScheduleRightPlugin.class);

    @Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
        // The export mode is read before the null check; both the branch below and sort depend on
        // isExportAll.
        FilterInfo filterInfo = param.getFilter();
        setQueryType(filterInfo);
        // With no account selection, the result holds a single accountid column and no rows.
        if (obj == null) {
            // 如果科目为空的话，直接返回空数据集
            return createEmptyData();
        }
        DataSet dsRst = null;
        try {
            // init has to come first: it creates qParam and fills accounts, accountGroup and
            // assistVOMap, which scheme building reads. The range maps must be filled before
            // caculateDueDays adds the bucket columns.
            init(param, obj, "gl_rpt_agingschedule");
            initAgingRange(param);
            DataSet dsRcpBal = queryReciprocalBal(filterInfo);
            // A copy is printed, so dsRcpBal itself is not iterated here.
            if (DebugTrace.enable()) {
                List<String> dsRcpBalList = TreeReportHelper.printDataSet(dsRcpBal.copy());
                if (DebugTrace.enable()) {
                    logger.info("=====reciprocalAging_AgingScheduleRightPlugin_query_dsRcpBalList:{}=====", dsRcpBalList == null ? 0 : JSON.toJSONString(dsRcpBalList));
                }
            }

            // 判断是否导出明细表
            if (isExportAll) {
                // The set's toString, e.g. [101, 102], is turned into the IN list (101, 102). Each
                // group is summarised on its own. accountid is then replaced by a constant holding
                // the selected account's masterid, which sort joins back to the account view.
                for (Map.Entry<Long, Set<Long>> longSetEntry : accountGroup.entrySet()) {
                    // 统计结果
                    DataSet accountData = dsRcpBal.copy().filter("accountid in " + longSetEntry.getValue().toString().replace("[", "(").replace("]", ")"));
                    accountData = getResult(accountData);
                    accountData = accountData.removeFields(new String[]{"accountid"}).addField(String.valueOf(longSetEntry.getKey()), "accountid");
                    // The first group starts the result; later groups are unioned onto it.
                    dsRst = dsRst == null ? accountData : dsRst.union(accountData);
                }
            } else {
                // 统计结果
                dsRst = getResult(dsRcpBal);
                if (DebugTrace.enable()) {
                    List<String> dsRstList = TreeReportHelper.printDataSet(dsRst.copy());
                    if (DebugTrace.enable()) {
                        logger.info("=====reciprocalAging_AgingScheduleRightPlugin_query_dsRstList:{}=====", dsRstList == null ? 0 : JSON.toJSONString(dsRstList));
                    }
                }
            }

            dsRst = sort(dsRst, filterInfo);
            return dsRst;
        } catch (Exception e) {
            // An exception with no message is wrapped with the system error code. Otherwise only
            // its message is passed on in the new KDBizException.
            LOG.error(e.getMessage(), e);
            if (Strings.isNullOrEmpty(e.getMessage())) {
                throw new KDBizException(e, BosErrorCode.systemError);
            } else {
                throw new KDBizException(e.getMessage());
            }
        }
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        // The company column given by the framework is taken out here. It is re-added after the
        // currency columns only when qParam.showOrg is set.
        ReportColumn orgColumn = null;
        for (AbstractReportColumn col : columns) {
            ReportColumn rptColumn = (ReportColumn) col;
            if (COLKEY_ORG.equals(rptColumn.getFieldKey())) {
                orgColumn = rptColumn;
                // 删除表头中的公司列
                break;
            }
        }

        if (orgColumn != null) {
            columns.remove(orgColumn);
        }
        // One set of columns is built per assist type, in assistVOMap order. That map is filled
        // during query, so on an instance that has not run query, only the fixed columns follow.
        List<AbstractReportColumn> list = new ArrayList<>(assistVOMap.size());
        for (Map.Entry<String, AssistVO> entry : assistVOMap.entrySet()) {
            AssistVO assistVO = entry.getValue();
            String assVal = assistVO.getFlexField();
            LocaleString assName = new LocaleString(assistVO.getName());
            String displayProperty = assistVO.getDispprop();
            // A hidden column keyed by the flexfield holds the base-data id. The visible columns
            // point at it through setRefBasedataProp and show its number or name.
            ReportColumn column = ReportColumn.createBaseDataColumn(assVal, assistVO.getValueSource());
            // 设置隐藏字段 --- 账龄表报表中显示不需要辅助类型的id
            column.setHide(true);
            list.add(column);
            String assValNumber = assVal+".number";
            String accValName = assVal+".name";
            // 按照辅助核算类型的“显示属性”进行区分
            if ("1".equals(displayProperty)) { // 编码
                column = createColumn(assName, assValNumber, null, Boolean.FALSE);
                column.setRefBasedataProp(assVal);
                column.setDisplayProp("number");
                list.add(column);
            } else if ("3".equals(displayProperty)) { // 编码-名称
                column = createColumn(new LocaleString(String.format(ResManager.loadKDString("%s编码", "AgingScheduleRightPlugin_6", "fi-gl-report", new Object[0]), assName)), assValNumber, null, Boolean.FALSE);
                column.setRefBasedataProp(assVal);
                column.setDisplayProp("number");
                list.add(column);
                column = createColumn(assName, accValName, null, Boolean.FALSE);
                column.setRefBasedataProp(assVal);
                column.setDisplayProp("name");
                list.add(column);
            } else { // 名称
                column = createColumn(assName, accValName, null, Boolean.FALSE);
                column.setRefBasedataProp(assVal);
                column.setDisplayProp("name");
                list.add(column);
            }
        }

        // 币别
        ReportColumn column = createColumn(getCurrency(), COLKEY_CUR, "basedata", Boolean.FALSE);
        column.setEntityId("bd_currency");
        column.setHide(true);
        list.add(column);
        column = createColumn(getCurrency(), "currencyname", "text", Boolean.FALSE);
        list.add(column);
        // 公司
        if (orgColumn != null && qParam.showOrg) {
            list.add(orgColumn);
        }
        // 余额合计
        column = createColumn(getBal(), COLKEY_BALTOTAL, "amount", Boolean.TRUE);
        list.add(column);
        // 未到期合计
        ReportColumn unDueTotalCol = createColumn(getUnDueTotal(), COLKEY_UNDUETOTAL, "amount", Boolean.TRUE);
        list.add(unDueTotalCol);
        ReportColumnGroup unDueGroup = createAgingGroup(COLKEY_UNDUE_GROUP, unDueRangeMap, getUnDue());
        list.add(unDueGroup);
        // 过期合计
        ReportColumn overDueTotalCol = createColumn(getOverDueTotal(), COLKEY_OVERDUETOTAL, "amount", Boolean.TRUE);
        list.add(overDueTotalCol);
        //账龄信息
        ReportColumnGroup overDueGroup = createAgingGroup(COLKEY_OVERDUE_GROUP, overDueRangeMap, getOverDue());
        list.add(overDueGroup);
        columns.addAll(list);
        return columns;
    }

    /**
     * 创建分组栏
     *
     * @param caption   分组标题
     */
    private ReportColumnGroup createAgingGroup(String columnKey, Map<String, Tuple<Integer, Integer>> map, LocaleString caption) {
        ReportColumnGroup group = new ReportColumnGroup();
        group.setCaption(caption);
        group.setFieldKey(columnKey);
        for (Map.Entry<String, Tuple<Integer, Integer>> entry : map.entrySet()) {
            Tuple<Integer, Integer> range = entry.getValue();
            String colName = "";
            // Open-ended bounds show as e.g. '91- ' for overdue (91,0) or '-61- ' for undue
            // (-61,0). A closed bucket such as (31,60) shows as '31-60'.
            if (range.item2 == 0) {
                colName = String.format("%s- ", range.item1);
            } else {
                colName = String.format("%s-%s", range.item1, range.item2);
            }
            ReportColumn amtCol = createColumn(new LocaleString(colName), entry.getKey(), "amount", Boolean.TRUE);
            group.getChildren().add(amtCol);
        }
        return group;
    }

    /**
     * Only amount columns get currencyid as their currency field. The hyperlink flag is passed
     * through unchanged.
     */
    private ReportColumn createColumn(LocaleString caption, String fieldKey, String fieldType, Boolean hyperLink) {
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldKey(fieldKey);
        column.setFieldType(fieldType);
        if ("amount".equals(fieldType)) {
            column.setCurrencyField(COLKEY_CUR);
        }
        column.setHyperlink(hyperLink);
        return column;
    }

    /**
     * 创建返回空数据集
     */
    private DataSet createEmptyData() {
        // The schema holds only the accountid column, and the builder adds no rows.
        RowMeta meta = RowMetaFactory.createRowMeta(new String[]{COLKEY_ACCOUNT},
                new DataType[]{DataType.LongType});
        DataSetBuilder builder = Algo.create("fi.gl.createEmptyData").createDataSetBuilder(meta);
        return builder.build();
    }

    /**
     * Fills qParam, accounts and accountGroup, then keeps in assistVOMap only the assist types
     * that are both check items on these accounts and present as flex filter items.
     */
    protected void init(ReportQueryParam param, Object obj, String entityId) {
        FilterInfo filter = param.getFilter();
        this.qParam = new MulOrgQPRpt(filter, entityId);
        accounts = new HashSet<>();
        DynamicObject[] accountObjects = null;
        // obj may be an array, a collection or a single account. Only the single case resets
        // accountGroup; the other two rely on addAccoutToGroup creating it on demand.
        if (obj instanceof DynamicObject[]) {
            accountObjects = (DynamicObject[]) obj;
        } else if (obj instanceof DynamicObjectCollection) {
            accountObjects = (DynamicObject[]) ((DynamicObjectCollection) obj).toArray(new DynamicObject[0]);
        } else {
            accountObjects = new DynamicObject[]{(DynamicObject) obj};
            accountGroup = new HashMap<>();
        }
        FilterItemInfo acctFilterItem = filter.getFilterItem("account");
        for (DynamicObject account : accountObjects) {
            // A leaf account is grouped under itself.
            if (account.getBoolean("isleaf")) {
                accounts.add(account.getLong("masterid"));
                addAccoutToGroup(account.getLong("masterid"), account.getLong("masterid"));
            } else {
                // A parent account is expanded to all its leaf accounts before filtering.
                List<QFilter> filters = new ArrayList<>(5);
                Set<Long> acts = Sets.newHashSet(account.getLong("masterid"));
                Set<Long> masterIds = ReciprocalUtils.getAllLeafAccount(acts);
                // 使用最终过滤条件中的科目过滤查询实际合组科目
                DynamicObjectCollection acctDyns = (DynamicObjectCollection) acctFilterItem.getValue();
                if (Objects.nonNull(acctDyns)) {
                    Set<Long> fAcctMIdSet = new HashSet<>(acctDyns.size());
                    for (DynamicObject dynAcct : acctDyns) {
                        fAcctMIdSet.add(dynAcct.getLong("masterid"));
                        fAcctMIdSet.addAll(ReciprocalUtils.getAllLeafAccount(Sets.newHashSet(dynAcct.getLong("masterid"))));
                    }
                    masterIds.retainAll(fAcctMIdSet);
                }
                // Only leaves of this account table are added, with check-item accounting on and
                // passing the end-init filter for the child orgs and book type. Each one is
                // grouped under the parent's masterid.
                filters.add(new QFilter("masterid", "in", masterIds));
                filters.add(new QFilter("isleaf", "=", "1"));
                filters.add(new QFilter("accounttable", "=", this.qParam.getAccountTable()));
                filters.add(new QFilter("accheck", "=", "1"));
                filters.add(ReciprocalUtils.queryEndInitActFilter(qParam.getChildOrg(), qParam.getBookType()));
                try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "masterid", filters.toArray(new QFilter[0]), null)) {
                    while (dSet.hasNext()) {
                        Row row = dSet.next();
                        accounts.add(row.getLong("masterid"));
                        addAccoutToGroup(account.getLong("masterid"), row.getLong("masterid"));
                    }
                }
            }
        }
        Map<String, Set<Long>> flexfieldAcctMap = new HashMap<>(8);
        Set<String> valueTypes = new HashSet<>();
        QFilter[] filters = new QFilter[]{
                new QFilter("masterid", "in", accounts),
                new QFilter("checkitementry.enaccheck", "=", "1")
        };
        String properties = "checkitementry.asstactitem.flexfield assist, masterid";
        // Collects the flexfield of every enabled check item on the leaf accounts. One row comes
        // back per account and check item.
        try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", properties, filters, null)) {
            while (dSet.hasNext()) {
                Row row = dSet.next();
                String flexfield = row.getString("assist");
                valueTypes.add(flexfield);
                Long accountId = row.getLong("masterid");
                flexfieldAcctMap.computeIfAbsent(flexfield, k->new HashSet<>(8)).add(accountId);
            }
        }
        // Flex filter items are walked in their own order, and assistVOMap keeps that order. It
        // then fixes the assist column order and the sort order.
        List<FilterItemInfo> items = filter.getFlexFilterItems();
        for (FilterItemInfo filterItemInfo : items) {
            String propName = filterItemInfo.getPropName();
            if (!valueTypes.contains(propName)) {
                continue;
            }
            fillAssistTypeName(propName, filterItemInfo);
        }
    }

    /**
     * 初始化账龄区间
     */
    private void initAgingRange(ReportQueryParam param) {
        FilterInfo filter = param.getFilter();
        // Expects both range filter items to be present, each holding a list of day boundaries.
        List<Integer> overDueRange = (List<Integer>) filter.getFilterItem("OVERDUERANGE").getValue();
        fillRangeMap(overDueRange, overDueRangeMap, "overdue");
        List<Integer> unDueRange = (List<Integer>) filter.getFilterItem("UNDUERANGE").getValue();
        fillRangeMap(unDueRange, unDueRangeMap, "undue");
    }

    private void fillRangeMap(List<Integer> range, Map<String, Tuple<Integer, Integer>> map, String colFieldName) {
        // Overdue buckets start after day 0 with positive bounds. Undue uses tag -1, so its bounds
        // turn negative. Example: overdue [30,60,90] gives overdue0=(1,30), overdue1=(31,60),
        // overdue2=(61,90), overdue3=(91,0). Undue [30,60] gives undue0=(0,-30), undue1=(-31,-60),
        // undue2=(-61,0).
        int curDay = OVERDUE.equals(colFieldName) ? 0 : -1;
        Integer tag = OVERDUE.equals(colFieldName) ? 1 : -1;
        for (int i = 0; i < range.size(); i++) {
            int day = range.get(i);
            String colKey = colFieldName + i;
            map.put(colKey, new Tuple<Integer, Integer>(tag * (curDay + 1), tag * day));
            curDay = day;
            // After the last boundary an open-ended bucket with item2 0 is appended, and
            // incrementing i here also ends the loop. An empty list adds no bucket at all.
            if (i == range.size() - 1) {
                i++;
                String lastColKey = colFieldName + i;
                map.put(lastColKey, new Tuple<Integer, Integer>(tag * (curDay + 1), 0));
            }
        }
    }

    private void fillAssistTypeName(String flexfield, FilterItemInfo filterItemInfo) {
        QFilter qFilter = new QFilter("flexfield", "=", flexfield);
        // Loads the assist type by flexfield. The disprops JSON gives disp.dispprop, which
        // getColumns reads; it stays null when disprops is empty.
        DynamicObject queryOne = QueryServiceHelper.queryOne(ASSIST_TYPE, "name,valuesource,valuetype,disprops", new QFilter[]{qFilter});
        String disprops = queryOne.getString("disprops");
        String dispprop = null;
        if (StringUtils.isNotEmpty(disprops)) {
            JSONObject jsonObject = JSONObject.parseObject(disprops);
            dispprop = jsonObject.getJSONObject("disp").getString("dispprop");
        }
        // The filter item's value is the set of selected assist values handed into AssistVO.
        HashSet<Long> value = (HashSet < Long >) filterItemInfo.getValue();
        // Value type "2" takes bos_assistantdata_detail as its value source instead of the type's
        // own valuesource.
        if ("2".equals(queryOne.getString("valuetype"))) {  // 自定义辅助资料
            assistVOMap.put(flexfield, new AssistVO(flexfield, queryOne.getString("name"), "bos_assistantdata_detail", dispprop, value));
        } else {
            assistVOMap.put(flexfield, new AssistVO(flexfield, queryOne.getString("name"), queryOne.getString("valuesource"), dispprop, value));
        }
    }

    /**
     * 查询结算余额
     */
    protected DataSet queryReciprocalBal(FilterInfo filterInfo) {
        // Schemes are built from the filter and write-off is simulated over them. Day differences
        // and bucket amounts are then added to the remaining balances.
        List<ReciprocalScheme> schemes = buildReciprocalScheme(filterInfo);
        DataSet ds = WriteOff.getWriteOffInstance().schemeSimulateWriteOff(schemes);
        return caculateDueDays(filterInfo, ds);
    }

    /**
     * 设置报表过滤条件
     */
    private List<ReciprocalScheme> buildReciprocalScheme(FilterInfo filterInfo) {
        long pOrgId = this.qParam.getPorg();
        // By default the child orgs are those that finished initialisation for the book type and
        // accounts.
        Set<Long> childOrgs = ReciprocalUtils.queryEndInitOrgs(qParam.getChildOrg(), qParam.getBookType(), accounts);
        // When agingdetailorg is present, the write-off is narrowed to that single org.
        if (filterInfo.containProp("agingdetailorg")) {
            childOrgs = new HashSet<>(1);
            childOrgs.add(filterInfo.getLong("agingdetailorg"));
        }
        Long currencyId = this.qParam.getCurrency();
        Long accountTableId = this.qParam.getAccountTable();
        // 查询方案
        List<ReciprocalScheme> schemes = new ArrayList<>();
        // Schemes are loaded for the parent org, account table, leaf accounts and currency.
        schemes.addAll(ReciprocalUtils.loadRcpSchemes(pOrgId, accountTableId, new ArrayList<>(accounts), currencyId));
        Date bookedDate = filterInfo.getDate("bookeddate");
        boolean showbyamount = filterInfo.getBoolean("showbyamount");
        // The booked date is moved to 23:59:59, so entries booked during that day are included.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(bookedDate);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        bookedDate = calendar.getTime();
        // Every scheme gets the same book, period and org settings, each with its own copy of
        // assistVOMap.
        for (ReciprocalScheme scheme : schemes) {
            scheme.setBookType(this.qParam.getBookType());
            scheme.setAccountTableId(accountTableId);
            scheme.setPeriodType(this.qParam.getPeriodType());
            scheme.setChildOrgs(childOrgs);
            scheme.setBookedDate(bookedDate);
            scheme.setShowByamount(showbyamount);
            scheme.setAssistVOMap(new HashMap<>(this.assistVOMap));
        }

        return schemes;
    }

    /**
     * 计算欠款天数
     */
    private DataSet caculateDueDays(FilterInfo filterInfo, DataSet ds) {
        Boolean bShowByExpireDate = filterInfo.getBoolean("showbyexpiredate");
        Date expireDate = filterInfo.getDate("expiredate");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(expireDate);
        // The cut-off date is truncated to midnight, so only its day counts.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        expireDate = calendar.getTime();
        // The filter chooses whether age runs from the expiry date or from the business date.
        String caulField = bShowByExpireDate ? COLKEY_EXPIREDATE : COLKEY_BIZDATE;
        // 兼容不同时区的日期格式
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        InteTimeZone inteTimeZone = InteTimeZone.getSysTimeZone();
        sdf.setTimeZone(inteTimeZone.getTimeZone());
        String strDate = sdf.format(expireDate);
        String colVal = String.format("datedif(to_date(to_char(%s,'yyyy-MM-dd'),'yyyy-MM-dd','%s'),to_date('%s','yyyy-MM-dd','%s'),'D')", 
            caulField, inteTimeZone.getTimeArea(), strDate, inteTimeZone.getTimeArea());
        // From here on a positive diffday counts as overdue, and zero or a negative value counts
        // as undue.
        DataSet dsRst = ds.addField(colVal, COLKEY_DIFFDAY);
        // With synCurrency, local amounts and local currency are used; otherwise original-currency
        // amounts and currency are used.
        String amountField = this.qParam.isSynCurrency() ? COLKEY_AMOUNTBAL : COLKEY_AMOUNTBALFOR;
        // 币别 ---
        String currencyField = this.qParam.isSynCurrency() ? "currencylocal" : "currencyfor";
        dsRst = dsRst.addField(currencyField, COLKEY_CUR);

        // 分类统计
        dsRst = dsRst.addField(String.format("case when %s<=0 then %s else 0 end", COLKEY_DIFFDAY, amountField), COLKEY_UNDUETOTAL);
        dsRst = dsRst.addField(String.format("case when %s>0 then %s else 0 end", COLKEY_DIFFDAY, amountField), COLKEY_OVERDUETOTAL);
        // The bucket columns reference diffday, so they are added only after it exists.
        dsRst = addOverDueColumns(dsRst, amountField);
        dsRst = addUnDueColumns(dsRst, amountField);
        // baltotal is the sum of the two totals. It is added last so that both already exist.
        dsRst = dsRst.addField(String.format("%s+%s", COLKEY_UNDUETOTAL, COLKEY_OVERDUETOTAL), COLKEY_BALTOTAL);
        // 过滤没有余额的记录
        return dsRst.filter(String.format("%s!=0 or %s!=0", COLKEY_UNDUETOTAL, COLKEY_OVERDUETOTAL));
    }

    private DataSet addUnDueColumns(DataSet dsRst, String amountField) {
        for (Map.Entry<String, Tuple<Integer, Integer>> entry : unDueRangeMap.entrySet()) {
            String colName = entry.getKey();
            Tuple<Integer, Integer> range = entry.getValue();
            if (range == null) {
                continue;
            }
            // Undue bounds are negative, so the inequalities run the other way. undue1 (-31,-60)
            // matches diffday from -31 down to -60, and the open undue2 (-61,0) matches -61 and
            // below.
            if (range.item2 == 0) {
                dsRst = dsRst.addField(String.format("case when diffday<=%s then %s else 0 end",
                        range.item1, amountField), colName);
            } else {
                dsRst = dsRst.addField(
                        String.format("case when diffday<=%s and diffday>=%s then %s else 0 end",
                                range.item1, range.item2, amountField),
                        colName);
            }
        }
        return dsRst;
    }

    private DataSet addOverDueColumns(DataSet dsRst, String amountField) {
        for (Map.Entry<String, Tuple<Integer, Integer>> entry : overDueRangeMap.entrySet()) {
            String colName = entry.getKey();
            Tuple<Integer, Integer> range = entry.getValue();
            if (range == null) {
                continue;
            }
            // The open-ended overdue bucket matches any diffday at or above its start, e.g. 91 and
            // beyond.
            if (range.item2 == 0) {
                dsRst = dsRst.addField(String.format("case when diffday>=%s then %s else 0 end",
                        range.item1, amountField), colName);
            } else {
                dsRst = dsRst.addField(
                        String.format("case when diffday>=%s and diffday<=%s then %s else 0 end",
                                range.item1, range.item2, amountField),
                        colName);
            }
        }
        return dsRst;
    }

    /**
     * 查询结果
     */
    private DataSet getResult(DataSet ds) {
        // Builds detail sums first, then appends one subtotal row per currency.
        DataSet dsGroupBy = caculateDetailCol(ds);
        return caculateSubTotal(dsGroupBy);
    }

    /**
     * 统计结算明细
     */
    private DataSet caculateDetailCol(DataSet ds) {
        // 分组字段
        List<String> groupFields = new ArrayList<>();
        // Grouping uses every field that is an assist flexfield in assistVOMap, plus currency,
        // plus company when showOrg is set.
        List<String> fields = GLUtil.getDataSetCols(ds);
        for (String field : fields) {
            if (Objects.nonNull(assistVOMap.get(field))) {
                groupFields.add(field);
            }
        }
        groupFields.add(COLKEY_CUR);
        if (qParam.showOrg) {
            groupFields.add(COLKEY_ORG);
        }
        // 汇总字段
        List<String> sumFields = new ArrayList<>();
        // Sum fields are the totals, the baltotal and every overdue or undue bucket field.
        for (String field : fields) {
            if (field.endsWith("total")) {
                sumFields.add(field);
            } else if (field.startsWith(OVERDUE) || field.startsWith(UNDUE)) {
                sumFields.add(field);
            }
        }
        DataSet dsRst = MulOrgQPRpt.gainSumSet(ds, groupFields.toArray(new String[0]), sumFields.toArray(new String[0]));
        // Every detail row is marked rowtype 1.
        return dsRst.addField("1", COLKEY_ROWTYPE);
    }

    /**
     * 统计结算小计
     */
    private DataSet caculateSubTotal(DataSet ds) {
        // 分组字段
        String[] groupFields = new String[]{COLKEY_CUR};
        // The subtotal groups by currency only.
        List<String> sumFields = new ArrayList<>();
        List<String> nullFields = new ArrayList<>();
        List<String> fields = GLUtil.getDataSetCols(ds);
        for (String field : fields) {
            if (field.endsWith("total")) {
                sumFields.add(field);
            } else if (field.startsWith(OVERDUE) || field.startsWith(UNDUE)) {
                sumFields.add(field);
            } else if (!field.equals(COLKEY_ROWTYPE) && !field.equals(COLKEY_CUR)) {
                nullFields.add(field);
            }
        }
        List<String> selectFields = new ArrayList<>();
        selectFields.add(COLKEY_CUR);
        selectFields.addAll(sumFields);
        // A copy is taken because ds itself is still needed for the union below.
        DataSet dsTmp = ds.copy().select(selectFields.toArray(new String[0]));
        DataSet sum = MulOrgQPRpt.gainSumSet(dsTmp, groupFields, sumFields.toArray(new String[0]));
        // Subtotal rows are marked rowtype 2.
        DataSet dsSubTotal = sum.addNullField(nullFields.toArray(new String[0])).addField("2", COLKEY_ROWTYPE);
        // The subtotal is selected in ds's field order so the union lines up column by column.
        // Example: two CNY detail rows of 100 and 50 give one CNY subtotal of 150 with null assist
        // and company fields.
        return ds.union(dsSubTotal.select(fields.toArray(new String[0])));
    }

    /**
     * 结果排序
     */
    private DataSet sort(DataSet ds, FilterInfo filterInfo) {
        List<String> orderByString = new ArrayList<>();
        if (isExportAll) {
            // Gathers both the selected accounts and their leaves for the account view lookup.
            Set<Long> acctMasterId = new HashSet<>(accountGroup.size());
            for (Map.Entry<Long, Set<Long>> entry : accountGroup.entrySet()) {
                acctMasterId.add(entry.getKey());
                acctMasterId.addAll(entry.getValue());
            }
            // 查询科目视图，取到对应的科目编码信息
            QFilter filter = new QFilter("masterid", "in", acctMasterId);
            filter.and(new QFilter("accounttable", "=", qParam.getAccountTable()));
            Date bookeddate = (Date) filterInfo.getFilterItem("bookeddate").getValue();
            filter.and(new QFilter("startdate", "<=", bookeddate));
            filter.and(new QFilter("enddate", ">=", bookeddate));
            filter.and(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", (Long) qParam.getOrgs().get(0)));
            DataSet acctDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getAccount", "bd_accountview", "id accountid, masterid, longnumber", filter.toArray(), null);
            List<String> fields = DataSetUtils.getFields(ds);
            fields.remove(COLKEY_ACCOUNT);
            // accountid holds the selected account's masterid at this point. The left join
            // replaces it with the view's id and adds longnumber for ordering.
            ds = ds.join(acctDs, JoinType.LEFT).on(COLKEY_ACCOUNT, "masterid").select(fields.toArray(new String[0]), new String[]{"accountid", "longnumber"}).finish();
            // 添加按照科目排序
            orderByString.add("longnumber");
        }
        // Currency comes before rowtype, so each currency's detail rows, ordered by assist values,
        // come before its subtotal.
        orderByString.add(COLKEY_CUR);
        orderByString.add(COLKEY_ROWTYPE);
        List<String> cols = GLUtil.getDataSetCols(ds);
        for (String col : cols) {
            if (assistVOMap.containsKey(col)) {
                orderByString.add(col);
            }
        }
        orderByString.add(COLKEY_ORG);
        return ds.orderBy(orderByString.toArray(new String[0]));
    }

    /**
     * 设置查询类型
     *
     */
    private void setQueryType(FilterInfo filterInfo) {
        // QUERY_TYPE 1 turns export-all on, and any other value leaves the flag unchanged. A null
        // filter turns it off.
        if (null != filterInfo) {
            int queryType = filterInfo.getInt("QUERY_TYPE");
            if (queryType == 1) {
                isExportAll = Boolean.TRUE;
            }
        } else {
            isExportAll = Boolean.FALSE;
        }
    }

    private void addAccoutToGroup(Long key, Long value) {
        // Creates the map on first use. The set ignores duplicates, e.g. the same leaf reached
        // twice under one selected account.
        if (null == accountGroup) {
            accountGroup = new HashMap<>();
        }
        Set<Long> valueList = accountGroup.get(key);
        if (null == valueList) {
            valueList = new HashSet<>();
            accountGroup.put(key, valueList);
        }
        valueList.add(value);
    }
}
