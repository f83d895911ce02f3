/*
 * Provides static helpers for general-ledger analysis reports built from balance-sheet and income
 * layouts. showAccountBalanceRpt drills from a clicked report cell into the account balance
 * report. It finds the cell's expression entries for one or several orgs, collects their fetch
 * rules and account ids, and turns them into a period range and filter. buildReportHeadInfo
 * assembles header lines from the form model, adding a line only where the choice is ambiguous for
 * the selected orgs. checkExistsRefManageItem is a validation step. It maps report items to layout
 * cells and reports an error for every item whose cell still holds an expression entry.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.TaxReportFetchrule;

/**
 * 财务通用报表工具类
 *
 */
public class AnalysisRptUtils {
    /**
     * Type values passed in by callers; only "balancesheet" switches the expression entity, and
     * every other type is also matched against the expression's type field.
     */
    private static final String BALANCESHEET = "balancesheet";
    private static final String INCOME = "income";
    private static final String ISTOTALROW = "istotalrow";
    private static final String BALROWID = "balrowid";
    private static final String COLUMNKEY = "columnkey";
    private static final String TYPE = "type";
    private static final String ORGVIEW = "orgview";
    private static final String BOOKTYPE = "booktype";
    private static final String ACCTABLE = "accounttable";
    private static final String PERIOD = "period";

    /**
     * Drill-through entry point for a clicked cell. It needs the org list, account table and book
     * type in the form model. It resolves the cell's expression accounts, then opens the account
     * balance report in a new main tab, or shows a tip when no accounts are found.
     */
    public static void showAccountBalanceRpt(AbstractFormPlugin form, DynamicObject item, int rowIndex, int colIndex, String type) {
        // Total rows are aggregates of other rows, so they have no single expression to follow.
        if (item != null && item.getBoolean(ISTOTALROW)) {
            form.getView().showTipNotification(ResManager.loadKDString("本单元格为合计行，不允许联查。", "AnalysisRptUtils_0", "fi-gl-common"));
            return;
        }
        IDataModel model = form.getView().getModel();
        // Only the presence of this page-cache entry is checked; when it is absent the method
        // returns silently without any tip.
        String childOrgSetStr = (String) form.getPageCache().get("childOrgSet");
        if (childOrgSetStr == null) {
            return;
        }
        List<Long> orgIds = new ArrayList<>(10);
        Long accTableId = (Long) model.getValue(ACCTABLE + "_id");
        Long bookTypeId = (Long) model.getValue(GLField.id_(BOOKTYPE));
        Tuple2<Set<String>, Set<Long>> accountIds = null;
        // The orgs field is a multi-select base-data collection; entries whose fbasedataid is
        // empty are skipped, so orgIds may be shorter than the collection.
        DynamicObjectCollection dyOrgs = (DynamicObjectCollection) model.getValue("orgs");
        for (DynamicObject dyn : dyOrgs) {
            DynamicObject base = dyn.getDynamicObject("fbasedataid");
            if (base != null) {
                orgIds.add(base.getLong("id"));
            }
        }
        // A single org can be filtered directly by org, but several orgs need each org's own
        // layout rows, which the multi-org query resolves.
        if (orgIds.size() == 1) {
            accountIds = queryExpAccountIds(orgIds.get(0), accTableId, bookTypeId, rowIndex, colIndex, type);
        } else {
            accountIds = queryMultOrgExpAccountIds(orgIds, accTableId, bookTypeId, item, rowIndex, colIndex, type);
        }
        // Only the account-id half of the tuple decides success; fetch rules without accounts
        // still end in the "no formula" tip.
        if (accountIds != null && accountIds.t2.size() > 0) {
            ReportQueryParam queryParam = getRptParam(form, orgIds, accountIds);
            if (queryParam == null) {
                return;
            }
            ReportShowParameter parameter = new ReportShowParameter();
            parameter.setFormId("gl_rpt_accountbalance");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setQueryParam(queryParam);
            form.getView().showForm(parameter);
        } else {
            form.getView().showTipNotification(ResManager.loadKDString("未找到单元格对应公式，请检查报表编辑。", "AnalysisRptUtils_1",
                    "fi-gl-common"));
        }
    }

    /**
     * Builds the filter for one org: org, account table, book type, row id, column key, and
     * non-total rows. It delegates to queryRuleAndAcctMap for the fetch rules and account ids.
     */
    private static Tuple2<Set<String>, Set<Long>> queryExpAccountIds(Long orgId, Long accTableId, Long bookTypeId, int rowIndex, int colIndex, String type) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("accounttable", "=", accTableId));
        filters.add(new QFilter("booktype", "=", bookTypeId));
        // Row and column indexes are stored as strings in the expression entity, so they are
        // converted before comparison.
        filters.add(new QFilter(BALROWID, "=", String.valueOf(rowIndex)));
        filters.add(new QFilter(COLUMNKEY, "=", String.valueOf(colIndex)));
        filters.add(new QFilter(ISTOTALROW, "=", "0"));
        // Balance-sheet expressions are not split by type, while income expressions are shared by
        // several report kinds and must be narrowed by type.
        if (!BALANCESHEET.equals(type)) {
            filters.add(new QFilter(TYPE, "=", type));
        }
        return queryRuleAndAcctMap(type, filters);
    }

    /**
     * Multi-org variant. For a balance-sheet or income item it looks up, per org, which layout row
     * holds the item (matched by masterid) and filters on those org/row pairs. For other types it
     * falls back to a plain "org in" filter.
     */
    private static Tuple2<Set<String>, Set<Long>> queryMultOrgExpAccountIds(List<Long> orgIds, Long accTableId, Long bookTypeId,
                                                                           DynamicObject item, int rowIndex, int colIndex, String type) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accounttable", "=", accTableId));
        // In a balance sheet an item may sit on either the asset side or the equity side, so both
        // entry lists are matched on the item's masterid.
        if (item != null && BALANCESHEET.equals(type)) {
            Long masterId = item.getLong("masterid");
            QFilter[] itemFilters = new QFilter[2];
            itemFilters[0] = new QFilter("booktype", "=", bookTypeId);
            itemFilters[1] = new QFilter("entryentity.equity.masterid", "=", masterId)
                    .or(new QFilter("entryentity.asset.masterid", "=", masterId));
            DynamicObjectCollection sheetCollection = TaxReportFormHelper.getBalSheet(new HashSet<>(orgIds),
                    accTableId, itemFilters);
            addMulOrgFilter(colIndex, filters, sheetCollection);
        } else if (item != null && INCOME.equals(type)) {
            Long masterId = item.getLong("masterid");
            QFilter[] itemFilters = new QFilter[2];
            itemFilters[0] = new QFilter("booktype", "=", bookTypeId);
            itemFilters[1] = new QFilter("entryentity.project.masterid", "=", masterId);
            DynamicObjectCollection sheetCollection = TaxReportFormHelper.getIncomeEdit(new HashSet<>(orgIds),
                    accTableId, type, itemFilters);
            addMulOrgFilter(colIndex, filters, sheetCollection);
        } else {
            filters.add(new QFilter("org", "in", orgIds));
        }

        // These conditions are ANDed with the per-org filter built above, so an entry must also
        // carry the clicked row id and column key to match.
        filters.add(new QFilter(BALROWID, "=", String.valueOf(rowIndex)));
        filters.add(new QFilter(COLUMNKEY, "=", String.valueOf(colIndex)));
        filters.add(new QFilter(ISTOTALROW, "=", "0"));
        if (!BALANCESHEET.equals(type)) {
            filters.add(new QFilter(TYPE, "=", type));
        }
        return queryRuleAndAcctMap(type, filters);
    }

    /**
     * Groups layout rows by their balrowid and builds one OR'd condition per group. Example: rows
     * (org 1, "5"), (org 2, "5"), (org 3, "7") with colIndex 2 give (org in {1,2} and balrowid "5"
     * and columnkey "2") or (org in {3} and balrowid "7" and columnkey "2").
     */
    private static void addMulOrgFilter(int colIndex, List<QFilter> filters, DynamicObjectCollection sheetCollection) {
        Map<String, Set<Long>> idxAndOrgsMap = new HashMap<>(sheetCollection.size());
        for (DynamicObject sheet : sheetCollection) {
            String balRowId = sheet.getString("balrowid");
            Set<Long> orgs = idxAndOrgsMap.computeIfAbsent(balRowId, p -> new HashSet<>(32));
            orgs.add(sheet.getLong("orgid"));
        }
        QFilter idxFilter = null;
        for (Map.Entry<String, Set<Long>> entry : idxAndOrgsMap.entrySet()) {
            QFilter filter = new QFilter("org", "in", entry.getValue())
                    .and(new QFilter(BALROWID, "=", entry.getKey()))
                    .and(new QFilter(COLUMNKEY, "=", String.valueOf(colIndex)));
            idxFilter = idxFilter == null ? filter : idxFilter.or(filter);
        }
        filters.add(idxFilter);
    }

    /**
     * Queries the expression entity and returns a tuple: t1 holds the distinct fetch rules and t2
     * the distinct account ids, which are read from entryentity.project.id. Duplicates across rows
     * collapse in the sets.
     */
    private static Tuple2<Set<String>, Set<Long>> queryRuleAndAcctMap(String type, List<QFilter> filters) {
        String entityName = BALANCESHEET.equals(type) ? "gl_balancesheetexpression" : "gl_incomeexpression";
        Set<Long> accountIds = new HashSet<>();
        Set<String> fetchrules = new HashSet<>();
        // try-with-resources closes the DataSet even if iteration throws.
        try (DataSet dSet = QueryServiceHelper.queryDataSet("AnalysisRptUtils.queryExpAccountIds", entityName,
                "entryentity.project.id accountid, entryentity.fetchrule fetchrule", filters.toArray(new QFilter[0]), null);) {
            for (Row row : dSet) {
                accountIds.add(row.getLong("accountid"));
                fetchrules.add(row.getString("fetchrule"));
            }
        }
        return new Tuple2<>(fetchrules, accountIds);
    }

    /**
     * Builds the account balance report filter. It copies orgs, book type, org view, period type
     * and account table from the model. The start and end period are derived from the fetch rules,
     * and the account level is the deepest level among the accounts. Requires a non-null period_id
     * in the model, because it is unboxed.
     */
    private static ReportQueryParam getRptParam(AbstractFormPlugin form, List<Long> orgIds, Tuple2<Set<String>, Set<Long>> accountIds) {
        IDataModel model = form.getView().getModel();
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("orgs", orgIds);
        filter.addFilterItem(BOOKTYPE, model.getValue(BOOKTYPE + "_id"));
        filter.addFilterItem(ORGVIEW, model.getValue(ORGVIEW + "_id"));
        long curPeriod = ((Long) model.getValue("period_id")).longValue();
        // Both bounds start at the current period; they change only when a prior-year fetch rule
        // is present.
        Object endPeriod = curPeriod, startPeriod = endPeriod;
        Set<String> fetchrules = accountIds.t1;
        boolean isLastYearMinPeriod = false, isLastYearSamePeriod = false, isCurPeriod = false, isSubstractPL = false;
        // Each known fetch rule is classed as last-year, last-same-period or otherwise current.
        // Unknown rule strings are ignored. isSubstractPL becomes true when any rule is one of the
        // three PL kinds.
        for (String fetchrule : fetchrules) {
            TaxReportFetchrule value = TaxReportFetchrule.getValue(fetchrule);
            if (value != null) {
                if (value.isLastYearPL()) {
                    isLastYearMinPeriod = true;
                } else if (value.isLastSamePeriodPL()) {
                    isLastYearSamePeriod = true;
                } else {
                    isCurPeriod = true;
                }
                if (value.isLastYearPL() || value.isLastSamePeriodPL() || value.isCurPL()) {
                    isSubstractPL = true;
                }
            }
        }
        // Last-year rules take precedence over same-period rules. Example: only last-year rules
        // give previous year's first period to previous year's last period. Last-year mixed with
        // current rules give previous year's first period to the current period.
        if (isLastYearMinPeriod) {
            DynamicObject previousYearMinPeriod = GLUtil.getPreviousYearMinPeriod(curPeriod);
            if (previousYearMinPeriod != null) {
                startPeriod = previousYearMinPeriod.getLong("id");
            }
            if (!isCurPeriod) {
                DynamicObject previousYearLastPeriod = GLUtil.getPreviousYearLastPeriod(curPeriod);
                if (previousYearLastPeriod != null) {
                    endPeriod = previousYearLastPeriod.getLong("id");
                }
            }
        } else if (isLastYearSamePeriod) {
            long previousYearSamePeriod = GLUtil.getPreviousYearSamePeriod(curPeriod);
            // A non-positive result means no same period was found last year, so both bounds stay
            // at the current period.
            if (previousYearSamePeriod > 0L) {
                startPeriod = previousYearSamePeriod;
                if (!isCurPeriod) {
                    endPeriod = previousYearSamePeriod;
                }
            }
        }
        filter.addFilterItem("startperiod", startPeriod);
        filter.addFilterItem("endperiod", endPeriod);
        filter.addFilterItem("periodtype", model.getValue("periodtype_id"));
        filter.addFilterItem(ACCTABLE, model.getValue(ACCTABLE + "_id"));
        // max(level) over the selected accounts sets how deep the balance report expands. It falls
        // back to "1" when there is no row or the level is not positive.
        DynamicObjectCollection dyLevel = QueryServiceHelper.query("bd_accountview", "max(level) level",
                new QFilter[]{new QFilter("id", "in", accountIds.t2)});
        if (dyLevel == null || dyLevel.isEmpty()) {
            filter.addFilterItem("accountlevel", "1");
        } else {
            int level = ((DynamicObject) dyLevel.get(0)).getInt("level");
            filter.addFilterItem("accountlevel", level > 0 ? Integer.valueOf(level) : "1");
        }
        filter.addFilterItem("account", accountIds.t2);
        filter.addFilterItem("currency", "allcurrency");
        filter.addFilterItem("issubstractpl", isSubstractPL);
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        return queryParam;
    }

    /**
     * Returns header lines in a fixed order. The form name comes first, then the org names joined
     * by commas (for example "A,B"). Next come the org-dependent lines from setOrgValue or
     * setMulOrgValue, and last the period name if set.
     */
    public static List<String> buildReportHeadInfo(AbstractFormPlugin formPlugin) {
        IFormView view = (IFormView) formPlugin.getView();
        IDataModel model = view.getModel();
        List<String> headInfos = new ArrayList<>();
        headInfos.add((String) view.getFormShowParameter().getFormName());
        DynamicObjectCollection dyOrgs = (DynamicObjectCollection) model.getValue("orgs");
        if (dyOrgs != null) {
            StringBuilder orgBuilder = new StringBuilder(
                    ResManager.loadKDString("核算组织：", "AnalysisRptUtils_2", "fi-gl-common"));
            List<Long> orgIds = new ArrayList<>(dyOrgs.size());
            for (int i = 0; i < dyOrgs.size(); i++) {
                DynamicObject dyOrg = ((DynamicObject) dyOrgs.get(i)).getDynamicObject("fbasedataid");
                orgBuilder.append(dyOrg.getString("name"));
                orgIds.add(dyOrg.getLong("id"));
                // A separator is appended after every name except the last.
                if (i < dyOrgs.size() - 1) {
                    orgBuilder.append(",");
                }
            }
            headInfos.add(orgBuilder.toString());
            // The single-org and multi-org paths decide differently which of book type, account
            // table and period type are worth showing.
            if (orgIds.size() == 1) {
                setOrgValue(view, model, headInfos, orgIds);
            } else {
                setMulOrgValue(view, model, headInfos, orgIds);
            }
        }
        DynamicObject dyPeriod = (DynamicObject) model.getValue(PERIOD);
        if (dyPeriod != null) {
            headInfos.add(String.format(
                    ResManager.loadKDString("会计期间：%s", "AnalysisRptUtils_3", "fi-gl-common"), new Object[]{
                            dyPeriod.getString("name")}));
        }
        return headInfos;
    }

    /**
     * For one org, a line is added only where the value is not implied by the org. The view line
     * is added when the org belongs to more than one view. The book type line is added when the
     * visible child orgs have more than one book type. The account table and period type lines are
     * added when the child orgs' books use more than one of each.
     */
    private static void setOrgValue(IFormView view, IDataModel model, List<String> headInfos, List<Long> orgIds) {
        Long orgId = orgIds.get(0);
        Set<Long> orgViewSet = AccSysUtil.getViewByOrg(orgId);
        if (orgViewSet.size() > 1) {
            DynamicObject dyOrgView = (DynamicObject) model.getValue(ORGVIEW);
            if (dyOrgView != null) {
                headInfos.add(String.format(
                        ResManager.loadKDString("统计视图：%s", "AnalysisRptUtils_4", "fi-gl-common"), new Object[]{
                                dyOrgView.getString("name")}));
            }
        }
        Long orgViewId = (Long) model.getValue(ORGVIEW + "_" + "id");
        Set<Long> orgParent = new HashSet<>();
        orgParent.add(orgId);
        // The child-org set is computed within the selected org view and is reused for both the
        // book-type lookup and the book lookup below.
        Set<Long> childOrgIds = AccSysUtil.getChildOrgId("10", orgViewId, orgParent, true);
        Set<Long> bookTypes = getBookTypes(orgId, orgViewId, view.getEntityId(), childOrgIds);
        if (bookTypes != null && bookTypes.size() > 1) {
            DynamicObject dyBookType = (DynamicObject) model.getValue(BOOKTYPE);
            if (dyBookType != null) {
                headInfos.add(String.format(
                        ResManager.loadKDString("账簿类型：%s", "AnalysisRptUtils_5", "fi-gl-common"), new Object[]{
                                dyBookType.getString("name")}));
            }
        }
        // Requires a book type in the model; a null id would fail when unboxed in the next call.
        Long bookTypeId = (Long) model.getValue(BOOKTYPE + "_" + "id");
        List<AccountBookInfo> bookInfoList = AccSysUtil.getBookFromAccSys(childOrgIds, bookTypeId.longValue());
        Set<Long> accTables = new HashSet<>(bookInfoList.size());
        Set<Long> periodTypes = new HashSet<>(bookInfoList.size());
        // Distinct account tables and period types across the child orgs' books decide whether
        // those header lines are needed.
        for (AccountBookInfo bookInfo : bookInfoList) {
            accTables.add(bookInfo.getAccountTableId());
            periodTypes.add(bookInfo.getPeriodTypeId());
        }
        if (accTables.size() > 1) {
            DynamicObject dyAccountTable = (DynamicObject) model.getValue(ACCTABLE);
            if (dyAccountTable != null) {
                headInfos.add(String.format(
                        ResManager.loadKDString("科目表：%s", "AnalysisRptUtils_6", "fi-gl-common"), new Object[]{
                                dyAccountTable.getString("name")}));
            }
        }
        if (periodTypes.size() > 1) {
            DynamicObject dyPeriodType = (DynamicObject) model.getValue("periodtype");
            if (dyPeriodType != null) {
                headInfos.add(String.format(
                        ResManager.loadKDString("期间类型：%s", "AnalysisRptUtils_7", "fi-gl-common"), new Object[]{
                                dyPeriodType.getString("name")}));
            }
        }
    }

    /**
     * For several orgs the book type line appears only when their accounting books span more than
     * one book type. Account table and period type are always shown when set, because they cannot
     * be inferred from a single org.
     */
    private static void setMulOrgValue(IFormView view, IDataModel model, List<String> headInfos, List<Long> orgIds) {
        QFilter orgFiler = new QFilter("org", "in", orgIds);
        // A non-null id list limits the book types to those the user has data permission for; null
        // leaves the org filter alone.
        List<Long> ids = AccSysUtil.getBookTypeDataPermission(orgIds);
        if (ids != null) {
            orgFiler = orgFiler.and(new QFilter("bookstype", "in", ids));
        }
        QFilter entityFilter = new QFilter("isbizunit", "=", Boolean.valueOf(true));
        DynamicObjectCollection btCol = QueryServiceHelper.query("gl_accountbook",
                "org,bookstype id, bookstype.accounttype type", new QFilter[]{orgFiler, entityFilter});
        // Only the count of distinct book types is used here.
        Set<Long> bookTypes = new LinkedHashSet<>();
        for (DynamicObject bt : btCol) {
            bookTypes.add(bt.getLong("id"));
        }
        if (bookTypes.size() > 1) {
            DynamicObject dyBookType = (DynamicObject) model.getValue(BOOKTYPE);
            if (dyBookType != null) {
                headInfos.add(String.format(
                        ResManager.loadKDString("账簿类型：%s", "AnalysisRptUtils_5", "fi-gl-common"), new Object[]{
                                dyBookType.getString("name")}));
            }
        }
        DynamicObject dyAccountTable = (DynamicObject) model.getValue(ACCTABLE);
        if (dyAccountTable != null) {
            headInfos.add(String.format(
                    ResManager.loadKDString("科目表：%s", "AnalysisRptUtils_6", "fi-gl-common"), new Object[]{
                            dyAccountTable.getString("name")}));
        }
        DynamicObject dyPeriodType = (DynamicObject) model.getValue("periodtype");
        if (dyPeriodType != null) {
            headInfos.add(String.format(
                    ResManager.loadKDString("期间类型：%s", "AnalysisRptUtils_7", "fi-gl-common"), new Object[]{
                            dyPeriodType.getString("name")}));
        }
    }

    /**
     * Starts from the child orgs and keeps those the user may view. It then keeps those present in
     * the view's org-to-book-type map and unions their book type lists. The result is empty when
     * the view has no map entry.
     */
    private static Set<Long> getBookTypes(long orgId, long orgViewId, String entityId, Set<Long> childOrgIds) {
        Set<Long> bookTypes = new HashSet<>();
        List<Long> permOrgList = AccSysUtil.getAcctOrgPkList(entityId, true, PermissonType.VIEW);
        Set<Long> childOrgSet = new HashSet<>();
        childOrgSet.addAll(childOrgIds);
        childOrgSet.retainAll(permOrgList);
        Map<Long, Map<Long, List<Long>>> viewOrgBTMap = AccSysUtil.getViewOrgBTMap();
        Map<Long, List<Long>> orgBTMap = viewOrgBTMap.get(Long.valueOf(orgViewId));
        if (orgBTMap != null) {
            childOrgSet.retainAll(orgBTMap.keySet());
            for (Map.Entry<Long, List<Long>> entry : orgBTMap.entrySet()) {
                if (childOrgSet.contains(entry.getKey())) {
                    bookTypes.addAll(entry.getValue());
                }
            }
        }
        return bookTypes;
    }

    /**
     * Validation hook. It groups the entities by their rptunit value so each report type is
     * checked with one query, and keeps an id-to-entity map for building errors. If two entities
     * share an id, the later one replaces the earlier in the map.
     */
    public static void checkExistsRefManageItem(ExtendedDataEntity[] entities, ValidateResult result) {
        Map<String, Set<Long>> typeAndIdsMap = new HashMap<>();
        Map<Long, ExtendedDataEntity> idAndEntityMap = new HashMap<>(entities.length);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject item = entity.getDataEntity();
            String type = item.getString("rptunit");
            Long id = Long.valueOf(item.getLong("id"));
            Set<Long> ids = typeAndIdsMap.computeIfAbsent(type, p -> new HashSet<>());
            ids.add(id);
            idAndEntityMap.put(id, entity);
        }
        for (Map.Entry<String, Set<Long>> entry : typeAndIdsMap.entrySet()) {
            String type = entry.getKey();
            Set<Long> ids = entry.getValue();
            queryRefInfo(type, ids, idAndEntityMap, result);
        }
    }

    /**
     * Resolves which layout cells hold the items, then queries the expression entity for those
     * cells. It adds one error per item that has any expression entry with a non-zero rptitem or
     * project. With no matching layout rows it returns before querying.
     */
    private static void queryRefInfo(String type, Set<Long> ids, Map<Long, ExtendedDataEntity> idAndEntityMap,
                                     ValidateResult result) {
        QFilter filter = null;
        String expEntityName = "";
        Map<String, Long> cellAndItemIdMap = new HashMap<>();
        Map<Long, String> orgAndNameMap = new HashMap<>();
        // Any type other than "gl_balancesheet" is handled as an income-style layout.
        if ("gl_balancesheet".equals(type)) {
            expEntityName = "gl_balancesheetexpression";
            filter = queryBalanceSheetRef(ids, filter, cellAndItemIdMap, orgAndNameMap);
            if (filter == null)
                return;
        } else {
            expEntityName = "gl_incomeexpression";
            filter = queryIncomeSheetRef(ids, filter, cellAndItemIdMap, orgAndNameMap);
            if (filter == null)
                return;
            String rptUnit = "";
            // Maps the rptunit type onto the expression's type value; any other type leaves it as
            // an empty string.
            if ("gl_showincome".equals(type)) {
                rptUnit = "income";
            } else if ("gl_taxshow".equals(type)) {
                rptUnit = "taxshow";
            } else if ("gl_cashflowstat".equals(type)) {
                rptUnit = "cashflow";
            }
            filter = filter.and(new QFilter("type", "=", rptUnit));
        }
        try (DataSet expSet = QueryServiceHelper.queryDataSet("AnalysisRptUtils.checkExistsRefManageItem",
                expEntityName, "org, accounttable, rowtag, columnkey, accounttable.name acctblname,entryentity.project project, entryentity.rptitem rptitem",
                new QFilter[] {filter}, null)) {
            Set<Long> existsErrorIds = new HashSet<>();
            for (Row row : expSet) {
                Long itemId = row.getLong("rptitem");
                Long projectId = row.getLong("project");
                // An expression row with neither a report item nor a project counts as an empty
                // cell, not a reference.
                if (itemId.equals(Long.valueOf(0L)) && projectId.equals(Long.valueOf(0L))) {
                    continue;
                }
                Long orgId = row.getLong("org");
                Long accountTableId = row.getLong("accounttable");
                String rowtag = row.getString("rowtag");
                String colKey = row.getString("columnkey");
                // The same org, account table, row tag and column composite key as in the layout
                // queries links the expression cell back to the item id.
                Long id = cellAndItemIdMap.get(getKey(orgId, accountTableId, rowtag, colKey));
                // Each item is reported once, even when several of its cells carry expressions.
                if (id != null && !existsErrorIds.contains(id)) {
                    existsErrorIds.add(id);
                    ExtendedDataEntity dataEntity = idAndEntityMap.get(id);
                    if (dataEntity != null) {
                        Object pkId = dataEntity.getBillPkId();
                        int dataIndex = dataEntity.getDataEntityIndex();
                        // Concatenation yields a string even when no org name was recorded.
                        String orgName = orgAndNameMap.get(orgId) + "";
                        String errMsg = String.format(ResManager.loadKDString("项目%1$s在核算组织：%2$s，科目表：%3$s下，存在公式引用，请先删除公式后禁用",
                                "AnalysisRptUtils_8", "fi-gl-common"), dataEntity.getBillNo(), orgName, row.getString("acctblname"));
                        ValidationErrorInfo info = new ValidationErrorInfo("", pkId, dataIndex, dataEntity.getRowIndex(),
                                "errorcode_001", ResManager.loadKDString("禁用", "AnalysisRptUtils_9", "fi-gl-common"),
                                errMsg, ErrorLevel.Error);
                        result.addErrorInfo(info);
                    }
                }
            }
        }
    }

    /**
     * Reads income layout rows that use any of the item ids. For each row it ORs an
     * org/account-table/row-tag condition onto the incoming filter. It maps columns "1" and "2" of
     * that row to the item. The filter stays null when no layout row matches.
     */
    private static QFilter queryIncomeSheetRef(Set<Long> ids, QFilter filter, Map<String, Long> cellAndItemIdMap, Map<Long, String> orgAndNameMap) {
        try(DataSet editSet = QueryServiceHelper.queryDataSet("AnalysisRptUtils.checkExistsRefManageItem",
                "gl_incomeedit", "org, org.name orgname, accounttable, entryentity.rowid browid , entryentity.project project",
                new QFilter[] {new QFilter("entryentity.project", "in", ids)}, null)) {
            for (Row row : editSet) {
                Long orgId = row.getLong("org");
                Long accountTableId = row.getLong("accounttable");
                String rowid = row.getString("browid");
                Long projectId = row.getLong("project");
                QFilter tmpFilter = new QFilter("org", "=", orgId)
                        .and(new QFilter("accounttable", "=", accountTableId))
                        .and(new QFilter("rowtag", "=", rowid));
                filter = filter == null ? tmpFilter : filter.or(tmpFilter);
                cellAndItemIdMap.put(getKey(orgId, accountTableId, rowid, "1"), projectId);
                cellAndItemIdMap.put(getKey(orgId, accountTableId, rowid, "2"), projectId);
                orgAndNameMap.put(orgId, row.getString("orgname"));
            }
        }
        return filter;
    }

    /**
     * Reads balance-sheet layout rows whose asset or equity side uses any item id. Asset items
     * occupy columns "1" and "2" and equity items columns "3" and "4". Example: asset 10 on row
     * "8" of org 1 and table 2 maps keys "1&2&8&1" and "1&2&8&2" to 10.
     */
    private static QFilter queryBalanceSheetRef(Set<Long> ids, QFilter filter, Map<String, Long> cellAndItemIdMap,
                                                Map<Long, String> orgAndNameMap) {
        try(DataSet editSet = QueryServiceHelper.queryDataSet("AnalysisRptUtils.checkExistsRefManageItem",
                "gl_balancesheetedit",
                "org, org.name orgname, accounttable, assetentryentity.assetrowid assetrowid,equityentryentity.equityrowid equityrowid,assetentryentity.asset asset, equityentryentity.equity equity",
                new QFilter[] {
                        new QFilter("assetentryentity.asset", "in", ids)
                                .or(new QFilter("equityentryentity.equity", "in", ids))},
                null)) {
            for (Row row : editSet) {
                Long orgId = row.getLong("org");
                Long accountTableId = row.getLong("accounttable");
                String assetrowid = row.getString("assetrowid");
                String equityrowid = row.getString("equityrowid");
                Long asset = row.getLong("asset");
                Long equity = row.getLong("equity");
                QFilter tmpFilter = new QFilter("org", "=", orgId)
                        .and(new QFilter("accounttable", "=", accountTableId))
                        .and(new QFilter("rowtag", "in", new String[] { assetrowid, equityrowid }));
                // When both the asset and equity of one row are in ids, only the asset side is
                // recorded for that row.
                if (ids.contains(asset)) {
                    tmpFilter = tmpFilter.and(new QFilter("columnkey", "in", new String[] { "1", "2" }));
                    filter = filter == null ? tmpFilter : filter.or(tmpFilter);
                    cellAndItemIdMap.put(getKey(orgId, accountTableId, assetrowid, "1"), asset);
                    cellAndItemIdMap.put(getKey(orgId, accountTableId, assetrowid, "2"), asset);
                } else if (ids.contains(equity)) {
                    tmpFilter = tmpFilter.and(new QFilter("columnkey", "in", new String[] { "3", "4" }));
                    filter = filter == null ? tmpFilter : filter.or(tmpFilter);
                    cellAndItemIdMap.put(getKey(orgId, accountTableId, equityrowid, "3"), equity);
                    cellAndItemIdMap.put(getKey(orgId, accountTableId, equityrowid, "4"), equity);
                }
                // The org name is stored for every returned row, whether or not a side matched.
                orgAndNameMap.put(orgId, row.getString("orgname"));
            }
        }
        return filter;
    }

    /**
     * Builds the composite cell key, e.g. org 100, table 200, row "5", column "1" gives
     * "100&200&5&1".
     */
    private static String getKey(Long orgId, Long accountTableId, String balrowid, String colKey) {
        return orgId + "&" + accountTableId + "&" + balrowid + "&" + colKey;
    }
}
