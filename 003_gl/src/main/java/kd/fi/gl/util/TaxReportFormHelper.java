/*
 * Computes financial statements: it reads the statement formats (both sides of the balance sheet,
 * or the income-style formats) and their expression lines, takes two amounts per format row from
 * the balance or cash flow tables, and then fills the total rows from their items. collectBal is
 * the core. Multi-org requests go to an ITaxReportDataHandler chosen by type. Otherwise it reads
 * the parent org's format and expressions, sums the signed BalanceFetcher values per cell, rounds
 * them, and lets handleTotalRows recompute the totals through totalCell. The GLReportQueryParams
 * entry points resolve the type through reportType, run reportValues for each period, and pair
 * rows with report items by position through rowItems.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.ManageItemCell;
import kd.fi.gl.report.GLReportQueryParams;
import kd.fi.gl.taxreport.BalanceSheetDataHandler;
import kd.fi.gl.taxreport.CashFLowDataHandler;
import kd.fi.gl.taxreport.ITaxReportDataHandler;
import kd.fi.gl.taxreport.IncomeDataHandler;

/**
 * 财务报表（资产负债表、利润表、纳税表、现金流量表）取数：报表格式、表达式、按取数规则取余额并计算合计行
 */
public class TaxReportFormHelper {

    private static final String BALANCESHEET = "balancesheet";
    private static final String CASHFLOW = "cashflow";
    private static final String ASSET_ENTRY = "assetentryentity";
    private static final String EQUITY_ENTRY = "equityentryentity";
    private static final String SHEET_ENTITY = "gl_balancesheetedit";
    private static final String INCOME_ENTITY = "gl_incomeedit";
    private static final String EXP_SELECT = "org,balrowid,columnkey,istotalrow,entryentity.fetchrule fetchrule,entryentity.rptitem itemid,"
            + "entryentity.sign sign,entryentity.project.masterid masterid";
    private static final String INCOME_SELECT = "org.id orgid,entryentity.index balrowid,entryentity.index dbrowid,entryentity.project project,"
            + "entryentity.project.masterid projectmasterid,entryentity.project.number number";

    /**
     * Every format and expression query shares this base filter; the caller's array may be null or
     * hold null entries, which are skipped.
     */
    private static List<QFilter> sheetFilters(Set<Long> orgIds, long accTableId, QFilter[] filters) {
        List<QFilter> result = new ArrayList<>(4);
        result.add(new QFilter("org", "in", orgIds));
        result.add(new QFilter("accounttable", "=", accTableId));
        if (filters != null) {
            Arrays.stream(filters).filter(f -> f != null).forEach(result::add);
        }
        return result;
    }

    /**
     * Rows of one side of the balance sheet format (asset or equity entry) with the caller's select.
     */
    public static DynamicObjectCollection getBalSheetsByEntityType(Set<Long> orgIds, long accTableId, QFilter[] filters, String selectFields, String orderBys) {
        // A null or blank select falls back to selecting only id.
        String select = selectFields == null || selectFields.trim().isEmpty() ? "id" : selectFields;
        return QueryServiceHelper.query(SHEET_ENTITY, select, sheetFilters(orgIds, accTableId, filters).toArray(new QFilter[0]), orderBys);
    }

    public static DynamicObjectCollection getBalSheet(Set<Long> orgIds, long accTableId, QFilter[] filters) {
        return QueryServiceHelper.query(SHEET_ENTITY, "org.id orgid,entryentity.balrowid balrowid,entryentity.asset asset,entryentity.equity equity",
                sheetFilters(orgIds, accTableId, filters).toArray(new QFilter[0]), "entryentity.balrowid");
    }

    public static DynamicObjectCollection getBalSheets(Set<Long> orgIds, long accTableId, QFilter[] filters) {
        return getBalSheet(orgIds, accTableId, filters);
    }

    /**
     * Rows of the named entry (assetentryentity or equityentryentity): seq and its item.
     */
    public static DynamicObjectCollection getBalSheetsByEntryName(Set<Long> orgIds, long accTableId, QFilter[] filters, String entryName) {
        // Any name other than the asset entry is treated as the equity side, so the selected item
        // field follows the entry name.
        String item = ASSET_ENTRY.equals(entryName) ? "asset" : "equity";
        return getBalSheetsByEntityType(orgIds, accTableId, filters, entryName + ".seq seq," + entryName + "." + item + " " + item, entryName + ".seq asc");
    }

    /**
     * Rows of the income-style format of the type (income, taxshow, cashflow), in row order.
     */
    public static DynamicObjectCollection getIncomeEdit(Set<Long> orgIds, long accTableId, String type, QFilter[] filters) {
        List<QFilter> all = sheetFilters(orgIds, accTableId, filters);
        // Income, tax and cash flow formats share one entity and are told apart by type.
        all.add(new QFilter("type", "=", type));
        return QueryServiceHelper.query(INCOME_ENTITY, INCOME_SELECT, all.toArray(new QFilter[0]), "entryentity.index");
    }

    public static DynamicObjectCollection getIncomeEdits(Set<Long> orgIds, long accTableId, String type, QFilter[] filters) {
        return getIncomeEdit(orgIds, accTableId, type, filters);
    }

    /**
     * The expression lines of the balance sheet: balrowid, columnkey, istotalrow, fetchrule,
     * itemid (total lines), sign and masterid (account lines).
     */
    public static DynamicObjectCollection getBalSheetExps(Set<Long> orgIds, long accTableId, long bookTypeId) {
        // The book type filter goes in as an extra filter, so expressions are narrowed by org,
        // account table and book type.
        return QueryServiceHelper.query("gl_balancesheetexpression", EXP_SELECT,
                sheetFilters(orgIds, accTableId, new QFilter("booktype", "=", bookTypeId).toArray()).toArray(new QFilter[0]));
    }

    public static DynamicObjectCollection getIncomeExps(Set<Long> orgIds, long accTableId, long bookTypeId, String type) {
        List<QFilter> filters = sheetFilters(orgIds, accTableId, new QFilter("booktype", "=", bookTypeId).toArray());
        filters.add(new QFilter("type", "=", type));
        return QueryServiceHelper.query("gl_incomeexpression", EXP_SELECT, filters.toArray(new QFilter[0]));
    }

    /**
     * The report items of the type, for a format not set up yet.
     */
    public static List<Long> getProjects(String type) {
        List<Long> ids = new ArrayList<>();
        // Items come back ordered by number, which sets the row order of a format built from them.
        QueryServiceHelper.query("gl_manage_rptitem", "id", new QFilter("rptunit", "=", rptUnit(type)).toArray(), "number").forEach(x -> ids.add(x.getLong("id")));
        return ids;
    }

    /**
     * Limits a report item F7 to the items of the statement type ("balancesheet", "income",
     * "cashflow") that the org may use.
     */
    public static void filterTaxProject(long orgId, ListShowParameter param, String type) {
        // Adds to the F7's own filter list in place; useorg tells the list which org the base data
        // filter was built for.
        List<QFilter> filters = param.getListFilterParameter().getQFilters();
        filters.add(new QFilter("rptunit", "=", rptUnit(type)));
        filters.add(BaseDataServiceHelper.getBaseDataFilter("gl_manage_rptitem", orgId));
        param.setCustomParam("useorg", orgId);
    }

    /**
     * The financial main index form that follows a statement (tag: balancesheet, income), opened
     * with the statement's query: orgs, org view, book type, account table, period and precision.
     */
    public static FormShowParameter FinMainIndexFormShow(String tag, Set<Long> childOrgSet, List<Long> orgIds, Long orgViewId, Long bookTypeId, Long accTableId,
                                                         Long periodTypeId, Long periodId, Map<String, List<String>> map, int amtprecision) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gl_finmainindex");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("tag", tag);
        parameter.setCustomParam("childOrgSet", childOrgSet);
        parameter.setCustomParam("orgIds", orgIds);
        parameter.setCustomParam("orgViewId", orgViewId);
        parameter.setCustomParam("bookTypeId", bookTypeId);
        parameter.setCustomParam("accTableId", accTableId);
        parameter.setCustomParam("periodTypeId", periodTypeId);
        parameter.setCustomParam("periodId", periodId);
        parameter.setCustomParam("map", map);
        parameter.setCustomParam("amtprecision", amtprecision);
        return parameter;
    }

    /**
     * The statement form a report item belongs to (its rptunit) for a statement type.
     */
    private static String rptUnit(String type) {
        // For example "balancesheet" gives "gl_balancesheet", "income" gives "gl_showincome",
        // "cashflow" gives "gl_cashflowstat" and "taxshow" gives "gl_taxshow".
        return "income".equals(type) ? "gl_showincome" : "cashflow".equals(type) ? "gl_cashflowstat" : "gl_" + type;
    }

    /**
     * The org itself, or the common parent of several orgs.
     */
    public static Long getParentOrg(List<Long> orgIds) {
        // A single org is returned as it is; any other count, empty included, goes to AccSysUtil.
        return orgIds.size() == 1 ? orgIds.get(0) : AccSysUtil.getParentOrgByChildre(orgIds);
    }

    public static long getCurPeriod(Long orgId, Long bookTypeId) {
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        // With no book for the org and book type, the period is 0.
        return book == null ? 0L : book.getCurPeriodId();
    }

    /**
     * Rows keyed by their 1-based position, for the income grid.
     */
    public static Map<Integer, List<BigDecimal>> getIncomeIndexAmount(List<List<BigDecimal>> rowAmountList) {
        // Insertion order keeps rows in list order; three rows get keys 1, 2 and 3.
        Map<Integer, List<BigDecimal>> result = new LinkedHashMap<>(rowAmountList.size());
        for (int i = 0; i < rowAmountList.size(); i++) {
            result.put(i + 1, rowAmountList.get(i));
        }
        return result;
    }

    /**
     * Income-style report (income, taxshow, cashflow) with colCount value columns.
     */
    public static List<List<BigDecimal>> collectBal(List<Long> orgIds, Set<Long> childOrgSet, long orgViewId, long bookTypeId, long accTableId,
                                                    long periodTypeId, long periodId, String type, int colCount, int amtprecision) {
        // Uses the single entry of income-style formats and allows the multi-org path.
        return collectBal(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, type, "entryentity", amtprecision, true);
    }

    /**
     * The values of each row of the report format (of the common parent org), two columns a row
     * (balance sheet: begin and end; others: current period and year), summed over the child orgs;
     * with several child orgs and multiOrg, each child's own format is computed and merged into
     * the parent's rows.
     */
    public static List<List<BigDecimal>> collectBal(List<Long> orgIds, Set<Long> childOrgSet, long orgViewId, long bookTypeId, long accTableId,
                                                    long periodTypeId, long periodId, String type, String entityType, int amtprecision, boolean multiOrg) {
        long parentOrg = getParentOrg(orgIds);
        // Balances are summed over these orgs, while formats and expressions are read only from
        // the parent org.
        Set<Long> orgs = childOrgSet == null || childOrgSet.isEmpty() ? new HashSet<>(orgIds) : childOrgSet;
        // Only when multi-org is allowed and more than one org is involved does a handler take
        // over; a single org, or multiOrg false, stays on the direct path below.
        if (multiOrg && orgs.size() > 1) {
            TaxReportParam param = new TaxReportParam();
            param.setType(type);
            param.setChildOrgSet(orgs);
            param.setOrgViewId(orgViewId);
            param.setBookTypeId(bookTypeId);
            param.setAccTableId(accTableId);
            param.setPeriodTypeId(periodTypeId);
            param.setPeriodId(periodId);
            param.setAmtprecision(amtprecision);
            param.setParentOrg(parentOrg);
            param.setEntityType(entityType);
            if (BALANCESHEET.equals(type)) {
                String item = ASSET_ENTRY.equals(entityType) ? "asset" : "equity";
                // The balance sheet handler gets seq twice (as seq and dbrowid) plus the side's
                // item and its master id, ordered by seq.
                param.setSelectField(entityType + ".seq seq," + entityType + ".seq dbrowid," + entityType + "." + item + " " + item + ","
                        + entityType + "." + item + ".masterid " + item + "masterid");
                param.setOrderBys(entityType + ".seq asc");
            }
            // Type picks the handler: balancesheet and cashflow have their own, and every other
            // type, such as income or taxshow, uses the income handler.
            ITaxReportDataHandler handler = BALANCESHEET.equals(type) ? new BalanceSheetDataHandler()
                    : CASHFLOW.equals(type) ? new CashFLowDataHandler() : new IncomeDataHandler();
            return handler.handle(param);
        }
        Set<Long> sheetOrg = Collections.singleton(parentOrg);
        QFilter[] bookFilter = new QFilter("booktype", "=", bookTypeId).toArray();
        // Row keys are the entry seq on the balance sheet and the entry index elsewhere;
        // expression lines refer to rows by this same key.
        List<String> rowIds = new ArrayList<>();
        if (BALANCESHEET.equals(type)) {
            getBalSheetsByEntityType(sheetOrg, accTableId, bookFilter, entityType + ".seq seq", entityType + ".seq asc").forEach(x -> rowIds.add(x.getString("seq")));
        } else {
            getIncomeEdit(sheetOrg, accTableId, type, bookFilter).forEach(x -> rowIds.add(x.getString("balrowid")));
        }
        // The equity side stores its two amounts under column keys 3 and 4, and every other format
        // uses 1 and 2.
        int firstCol = EQUITY_ENTRY.equals(entityType) ? 3 : 1;
        DynamicObjectCollection exps = BALANCESHEET.equals(type) ? getBalSheetExps(sheetOrg, accTableId, bookTypeId)
                : getIncomeExps(sheetOrg, accTableId, bookTypeId, type);
        Map<String, List<String>> expKeyMap = new HashMap<>();
        Map<String, ManageItemCell> cellAndItemMap = new HashMap<>();
        Map<String, List<Object[]>> cellLines = new HashMap<>();
        Set<Long> masterIds = new HashSet<>();
        for (DynamicObject exp : exps) {
            // A cell key joins row and column, e.g. "5,3" for row 5 in the equity side's first
            // column.
            String key = exp.getString("balrowid") + "," + exp.getString("columnkey");
            // Total lines name report items to add up; they are recorded here and computed only
            // after all account cells are filled.
            if (exp.getBoolean("istotalrow")) {
                expKeyMap.computeIfAbsent(key, k -> new ArrayList<>()).add(exp.getLong("itemid") + "," + exp.getString("sign"));
                cellAndItemMap.computeIfAbsent(key, k -> new ManageItemCell(exp.getString("balrowid"), exp.getString("columnkey")))
                        .addDetailItemId(exp.getLong("itemid"));
            } else if (exp.getString("fetchrule") != null && exp.getLong("masterid") != 0L) {
                // Each line keeps master id, sign and fetch rule, in that order, as read back when
                // the cell is summed.
                cellLines.computeIfAbsent(key, k -> new ArrayList<>()).add(new Object[]{exp.getLong("masterid"), exp.getString("sign"), exp.getString("fetchrule")});
                masterIds.add(exp.getLong("masterid"));
            }
        }
        // One fetcher serves every cell, so balances of a period are queried once and reused.
        BalanceFetcher fetcher = new BalanceFetcher(orgs, bookTypeId, accTableId, parentOrg, periodId, CASHFLOW.equals(type), masterIds);
        Map<String, List<BigDecimal>> resultMap = new LinkedHashMap<>(rowIds.size());
        for (String rowId : rowIds) {
            List<BigDecimal> values = new ArrayList<>(2);
            for (int col = firstCol; col < firstCol + 2; col++) {
                BigDecimal value = BigDecimal.ZERO;
                for (Object[] line : cellLines.getOrDefault(rowId + "," + col, Collections.emptyList())) {
                    // Each line's fetched amount is negated when its sign starts with "-" and then
                    // added to the cell.
                    value = value.add(signed(fetcher.value((Long) line[0], (String) line[2]), (String) line[1]));
                }
                // Rounding happens after summing; with precision 2, a sum of 12.345 becomes 12.35.
                values.add(value.setScale(amtprecision, RoundingMode.HALF_UP));
            }
            // A row key that appears twice keeps its first position but takes the values of the
            // later row.
            resultMap.put(rowId, values);
        }
        // Total cells are rewritten in place in resultMap, so the values returned below already
        // hold the totals.
        handleTotalRows(type, entityType, sheetOrg, accTableId, resultMap, expKeyMap, cellAndItemMap);
        return new ArrayList<>(resultMap.values());
    }

    /**
     * Amounts of the format's rows keyed by their report item (both sides of the balance sheet
     * when entityType is null), only the items of taxProjects when it names any.
     */
    public static Map<Long, List<BigDecimal>> collectBal(List<Long> orgIds, Set<Long> childOrgSet, long orgViewId, long bookTypeId, long accTableId,
                                                         long periodTypeId, long periodId, String type, String entityType, int amtprecision,
                                                         boolean multiOrg, Map<Long, String> taxProjects) {
        Map<Long, List<BigDecimal>> result = new LinkedHashMap<>();
        // Non-balance-sheet types always use entryentity; a balance sheet uses the given side, or
        // the asset side and then the equity side when none is given.
        List<String> entities = !BALANCESHEET.equals(type) ? Collections.singletonList("entryentity")
                : entityType != null ? Collections.singletonList(entityType) : Arrays.asList(ASSET_ENTRY, EQUITY_ENTRY);
        for (String entity : entities) {
            List<List<BigDecimal>> rows = collectBal(orgIds, childOrgSet, orgViewId, bookTypeId, accTableId, periodTypeId, periodId, type, entity, amtprecision, multiOrg);
            // Rows are paired with report items by position, and pairing stops at the shorter
            // list.
            List<Long> items = rowItems(type, entity, getParentOrg(orgIds), accTableId, bookTypeId);
            for (int i = 0; i < rows.size() && i < items.size(); i++) {
                // A null or empty taxProjects keeps every item.
                if (taxProjects == null || taxProjects.isEmpty() || taxProjects.containsKey(items.get(i))) {
                    // An item met on both sides keeps the values of the later side, equity.
                    result.put(items.get(i), rows.get(i));
                }
            }
        }
        return result;
    }

    /** The report item of each row of the format of the org, in row order. */
    private static List<Long> rowItems(String type, String entityType, long org, long accTableId, long bookTypeId) {
        List<Long> items = new ArrayList<>();
        QFilter[] bookFilter = new QFilter("booktype", "=", bookTypeId).toArray();
        if (BALANCESHEET.equals(type)) {
            // Only the equity entry reads its equity item; any other entry reads asset.
            String item = EQUITY_ENTRY.equals(entityType) ? "equity" : "asset";
            getBalSheetsByEntityType(Collections.singleton(org), accTableId, bookFilter, entityType + "." + item + " item", entityType + ".seq asc")
                    .forEach(x -> items.add(x.getLong("item")));
        } else {
            getIncomeEdit(Collections.singleton(org), accTableId, type, bookFilter).forEach(x -> items.add(x.getLong("project")));
        }
        return items;
    }

    /** "gl_balancesheet", "gl_showincome", "gl_cashflowstat" (or the bare type) to the format type. */
    private static String reportType(String reportTypeCode) {
        // The "gl_" prefix is stripped and the checks run in order: "gl_showincome" contains none
        // of the keys and gives "income", a null code gives "income" too.
        String code = reportTypeCode == null ? "" : reportTypeCode.replace("gl_", "");
        return code.contains(BALANCESHEET) ? BALANCESHEET : code.contains(CASHFLOW) ? CASHFLOW : code.contains("tax") ? "taxshow" : "income";
    }

    /**
     * Leaf orgs below orgId in the view (orgId itself when it has none) that keep a book of one of
     * the book types; they are added to childOrgSet.
     */
    public static void getBookTypeAndChildLeafOrg(long orgId, long orgViewId, String formId, Set<Long> bookTypes, Set<Long> childOrgSet) {
        Set<Long> leafs = new HashSet<>();
        for (Long org : AccSysUtil.getChildOrgId(null, orgViewId, Collections.singleton(orgId), true)) {
            // An org counts as a leaf when the child query on it alone comes back empty.
            if (AccSysUtil.getChildOrgId(null, orgViewId, Collections.singleton(org), false).isEmpty()) {
                leafs.add(org);
            }
        }
        // Only leaf orgs holding a book of one of the book types are added; childOrgSet is added
        // to, never cleared.
        QueryServiceHelper.query("gl_accountbook", "org", new QFilter[]{new QFilter("org", "in", leafs), new QFilter("bookstype", "in", bookTypes)})
                .forEach(x -> childOrgSet.add(x.getLong("org")));
    }

    /** Per period, the rows of the report (balance sheet: asset rows, then equity rows). */
    public static Map<Long, List<List<BigDecimal>>> getReportItemCalcValues(GLReportQueryParams params) {
        Map<Long, List<List<BigDecimal>>> result = new LinkedHashMap<>();
        // Missing key parameters or no period list give an empty map rather than an error.
        if (!params.isKeyParamNotNull() || params.getPeriodIds() == null) {
            return result;
        }
        for (Long periodId : params.getPeriodIds()) {
            List<List<BigDecimal>> rows = new ArrayList<>();
            // reportValues returns its sides in key order 0 then 1, so asset rows come before
            // equity rows in the flat list.
            reportValues(params, periodId).values().forEach(rows::addAll);
            result.put(periodId, rows);
        }
        return result;
    }

    /** Per period, the values of each report item keyed by the item number. */
    public static Map<Long, Map<String, BigDecimal[]>> getReportItemValues(GLReportQueryParams params) {
        Map<Long, Map<String, BigDecimal[]>> result = new LinkedHashMap<>();
        if (!params.isKeyParamNotNull() || params.getPeriodIds() == null) {
            return result;
        }
        for (Long periodId : params.getPeriodIds()) {
            Map<Long, List<BigDecimal>> byItem = new LinkedHashMap<>();
            Map<Long, List<List<BigDecimal>>> values = reportValues(params, periodId);
            String type = reportType(params.getReportTypeCode());
            long org = getParentOrg(new ArrayList<>(params.getOrgIds()));
            for (Map.Entry<Long, List<List<BigDecimal>>> entry : values.entrySet()) {
                // Key 0 is the asset side and any other key the equity side; income-style types
                // have only entryentity.
                String entity = !BALANCESHEET.equals(type) ? "entryentity" : entry.getKey() == 0L ? ASSET_ENTRY : EQUITY_ENTRY;
                List<Long> items = rowItems(type, entity, org, params.getAcctTableId(), params.getAcctBookTypeId());
                for (int i = 0; i < entry.getValue().size() && i < items.size(); i++) {
                    byItem.put(items.get(i), entry.getValue().get(i));
                }
            }
            Map<String, BigDecimal[]> numbered = new LinkedHashMap<>();
            // The number lookup is skipped when no item was found, leaving an empty map for that
            // period.
            if (!byItem.isEmpty()) {
                QueryServiceHelper.query("gl_manage_rptitem", "id,number", new QFilter("id", "in", byItem.keySet()).toArray())
                        .forEach(x -> numbered.put(x.getString("number"), byItem.get(x.getLong("id")).toArray(new BigDecimal[0])));
            }
            result.put(periodId, numbered);
        }
        return result;
    }

    /** Rows of the report at the period, keyed 0 (asset or only side) and 1 (equity). */
    private static Map<Long, List<List<BigDecimal>>> reportValues(GLReportQueryParams params, long periodId) {
        String type = reportType(params.getReportTypeCode());
        List<Long> orgIds = new ArrayList<>(params.getOrgIds());
        // Missing values default to 0 for the org view and period type, and to 2 for amount
        // precision.
        long orgViewId = params.getOrgViewId() == null ? 0L : params.getOrgViewId();
        long periodTypeId = params.getPeriodTypeId() == null ? 0L : params.getPeriodTypeId();
        int precision = params.getAmtPrecision() == null ? 2 : params.getAmtPrecision();
        Map<Long, List<List<BigDecimal>>> result = new LinkedHashMap<>();
        List<String> entities = BALANCESHEET.equals(type) ? Arrays.asList(ASSET_ENTRY, EQUITY_ENTRY) : Collections.singletonList("entryentity");
        for (int i = 0; i < entities.size(); i++) {
            // Multi-org is always allowed here, so several orgs go through the type's handler.
            result.put((long) i, collectBal(orgIds, params.getChildOrgSet(), orgViewId, params.getAcctBookTypeId(), params.getAcctTableId(),
                    periodTypeId, periodId, type, entities.get(i), precision, true));
        }
        return result;
    }

    private static BigDecimal signed(BigDecimal value, String sign) {
        // Only a sign whose trimmed text starts with "-" negates, so " -1" negates while "+", null
        // or "null" keep the value.
        return sign != null && sign.trim().startsWith("-") ? value.negate() : value;
    }

    /**
     * Recomputes the total cells: each is the signed sum of the cells, in its column, of the rows
     * holding its items (totals of totals resolved first). Rows are found through the format of
     * the orgs.
     */
    public static void handleTotalRows(String type, String entityType, Set<Long> orgIds, long accTableId, Map<String, List<BigDecimal>> resultMap,
                                       Map<String, List<String>> expKeyMap, Map<String, ManageItemCell> cellAndItemMap) {
        // With no total cells there is nothing to recompute, so the format query is skipped.
        if (cellAndItemMap.isEmpty()) {
            return;
        }
        Map<Long, String> itemRows = new HashMap<>();
        if (BALANCESHEET.equals(type)) {
            String item = EQUITY_ENTRY.equals(entityType) ? "equity" : "asset";
            // Maps each report item to its row key; when an item sits on several rows, the first
            // row returned wins.
            getBalSheetsByEntityType(orgIds, accTableId, null, entityType + ".seq seq," + entityType + "." + item + " item", null)
                    .forEach(x -> itemRows.putIfAbsent(x.getLong("item"), x.getString("seq")));
        } else {
            getIncomeEdit(orgIds, accTableId, type, null).forEach(x -> itemRows.putIfAbsent(x.getLong("project"), x.getString("balrowid")));
        }
        // done is shared across all totals so a cell is computed once; visiting starts fresh for
        // each top-level total and tracks the current chain of totals.
        Set<String> done = new HashSet<>();
        for (String key : cellAndItemMap.keySet()) {
            totalCell(key, resultMap, expKeyMap, cellAndItemMap, itemRows, done, new HashSet<>());
        }
    }

    private static BigDecimal totalCell(String key, Map<String, List<BigDecimal>> resultMap, Map<String, List<String>> expKeyMap,
                                        Map<String, ManageItemCell> cells, Map<Long, String> itemRows, Set<String> done, Set<String> visiting) {
        String[] rowCol = key.split(",");
        List<BigDecimal> row = resultMap.get(rowCol[0]);
        // Maps the column key to a slot in the two-value row: 1 and 3 give 0, 2 and 4 give 1.
        int index = (Integer.parseInt(rowCol[1]) - 1) % 2;
        // A row missing from this side of the format contributes zero.
        if (row == null || index >= row.size()) {
            return BigDecimal.ZERO;
        }
        // A plain cell, a total already computed, or a total already on the current chain returns
        // its stored value, so a loop between totals ends instead of recursing forever.
        if (!cells.containsKey(key) || done.contains(key) || !visiting.add(key)) {
            return row.get(index);
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (String exp : expKeyMap.getOrDefault(key, Collections.emptyList())) {
            String[] itemSign = exp.split(",");
            // Items whose row is not in the format are skipped and add nothing.
            String itemRow = itemRows.get(Long.valueOf(itemSign[0]));
            if (itemRow != null) {
                // The item's row is read in the same column key as the total; for example, items
                // on rows 3 (+) and 4 (-) holding 100 and 30 give a total of 70.
                BigDecimal value = totalCell(itemRow + "," + rowCol[1], resultMap, expKeyMap, cells, itemRows, done, visiting);
                sum = sum.add(signed(value, itemSign.length > 1 ? itemSign[1] : "+"));
            }
        }
        // The total keeps the scale the cell already had, never below zero.
        row.set(index, sum.setScale(Math.max(row.get(index).scale(), 0), RoundingMode.HALF_UP));
        done.add(key);
        return row.get(index);
    }

    /**
     * Reads balances (or cash flow amounts) of the orgs, by account (its leaf accounts) and fetch
     * rule, at the period, the same period a year earlier and the end of the previous year.
     */
    private static class BalanceFetcher {
        /**
         * Cash flow reads the cash flow table keyed by cash flow item instead of balances keyed by
         * account.
         */
        private final boolean cashflow;
        private final long periodId;
        /**
         * For each master id, the set of account master ids whose rows are added up for it.
         */
        private final Map<Long, Set<Long>> leafs = new HashMap<>();
        /**
         * Per-period cache of fetched rows, keyed by account.
         */
        private final Map<Long, Map<Long, List<Map<String, Object>>>> rowsByPeriod = new HashMap<>();
        private final Set<Long> orgs;
        private final long bookTypeId;

        BalanceFetcher(Set<Long> orgs, long bookTypeId, long accTableId, long parentOrg, long periodId, boolean cashflow, Set<Long> masterIds) {
            this.orgs = orgs;
            this.bookTypeId = bookTypeId;
            this.periodId = periodId;
            this.cashflow = cashflow;
            // Cash flow items, or an empty id set, need no leaf expansion; each id stands for
            // itself.
            if (cashflow || masterIds.isEmpty()) {
                masterIds.forEach(id -> leafs.put(id, Collections.singleton(id)));
                return;
            }
            // Master ids are matched to leaf accounts through account numbers of the account
            // table.
            Map<String, Long> number2mid = new HashMap<>();
            QueryServiceHelper.query("bd_accountview", "masterid,number", new QFilter("accounttable", "=", accTableId).toArray())
                    .forEach(x -> number2mid.put(x.getString("number"), x.getLong("masterid")));
            Map<Long, String> mid2number = new HashMap<>();
            number2mid.forEach((k, v) -> mid2number.put(v, k));
            Set<String> numbers = new HashSet<>();
            masterIds.stream().map(mid2number::get).filter(n -> n != null).forEach(numbers::add);
            // Leaf numbers are resolved in the parent org for all numbers at once.
            Map<String, Set<String>> leafNums = AccountUtils.getLeafAcctNumByNum(parentOrg, accTableId, numbers, Collections.emptyList());
            for (Long masterId : masterIds) {
                Set<Long> ids = new HashSet<>();
                leafNums.getOrDefault(mid2number.get(masterId), Collections.emptySet()).forEach(n -> ids.add(number2mid.get(n)));
                // The master id itself is kept, so amounts posted on the account itself are
                // counted as well.
                ids.add(masterId);
                leafs.put(masterId, ids);
            }
        }

        private List<Map<String, Object>> rows(long period, Long masterId) {
            // The first request for a period runs one query covering every account of every master
            // id; later requests for that period read the cache.
            Map<Long, List<Map<String, Object>>> byAccount = rowsByPeriod.computeIfAbsent(period, p -> {
                Map<Long, List<Map<String, Object>>> map = new HashMap<>();
                Set<Long> accounts = new HashSet<>();
                leafs.values().forEach(accounts::addAll);
                // On cash flow the item field is selected under the alias account, so rows are
                // grouped the same way below.
                String account = cashflow ? "cfitem" : "account";
                String select = cashflow ? "cfitem account,period,endperiod,amount,yearamount"
                        : "account,period,endperiod,beginlocal,debitlocal,creditlocal,yeardebitlocal,yearcreditlocal,endlocal";
                QFilter filter = new QFilter("org", "in", orgs).and("booktype", "=", bookTypeId).and(account, "in", accounts)
                        .and("period", "<=", p).and("endperiod", ">", p);
                // try-with-resources closes the data set even when reading a row fails.
                try (DataSet ds = QueryServiceHelper.queryDataSet(TaxReportFormHelper.class.getName(), cashflow ? "gl_cashflow" : "gl_balance", select, filter.toArray(), null)) {
                    for (Row row : ds) {
                        Map<String, Object> values = new HashMap<>(16);
                        for (String field : ds.getRowMeta().getFieldNames()) {
                            values.put(field, row.get(field));
                        }
                        map.computeIfAbsent(row.getLong("account"), k -> new ArrayList<>()).add(values);
                    }
                }
                return map;
            });
            List<Map<String, Object>> result = new ArrayList<>();
            // A master id's rows are the union of the cached rows of all its accounts.
            leafs.getOrDefault(masterId, Collections.emptySet()).forEach(id -> result.addAll(byAccount.getOrDefault(id, Collections.emptyList())));
            return result;
        }

        private long lastYearEnd() {
            // Period ids carry the year as their quotient by YEAR_PERIOD_L; this is the first id
            // of the previous year, and the highest non-adjustment period id in that year is
            // taken, falling back to this start id when there is none.
            long yearStart = (periodId / GLUtil.YEAR_PERIOD_L - 1) * GLUtil.YEAR_PERIOD_L;
            DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", new QFilter("id", ">", yearStart)
                    .and("id", "<", yearStart + GLUtil.YEAR_PERIOD_L).and("isadjustperiod", "=", Boolean.FALSE).toArray(), "id desc", 1);
            return periods.isEmpty() ? yearStart : periods.get(0).getLong("id");
        }

        BigDecimal value(Long masterId, String rule) {
            // The rule is never null here, since only lines with a fetch rule are kept. A to D
            // read debit, credit, year debit and year credit for the same period a year earlier; Y
            // and Z read year debit and year credit at the previous year's end; any other rule is
            // read at the report period.
            switch (rule) {
                case "A": return value(periodId - GLUtil.YEAR_PERIOD_L, masterId, "3");
                case "B": return value(periodId - GLUtil.YEAR_PERIOD_L, masterId, "4");
                case "C": return value(periodId - GLUtil.YEAR_PERIOD_L, masterId, "5");
                case "D": return value(periodId - GLUtil.YEAR_PERIOD_L, masterId, "6");
                case "Y": return value(lastYearEnd(), masterId, "5");
                case "Z": return value(lastYearEnd(), masterId, "6");
                default: return value(periodId, masterId, rule);
            }
        }

        private BigDecimal value(long period, Long masterId, String rule) {
            BigDecimal sum = BigDecimal.ZERO;
            for (Map<String, Object> row : rows(period, masterId)) {
                long rowPeriod = ((Number) row.get("period")).longValue();
                // cur marks a row that starts in the requested period; only such rows carry that
                // period's movement.
                boolean cur = rowPeriod == period;
                // sameYear marks a row whose start period is in the requested year, so its
                // year-to-date amounts apply.
                boolean sameYear = rowPeriod / GLUtil.YEAR_PERIOD_L == period / GLUtil.YEAR_PERIOD_L;
                sum = sum.add(cashflow ? cashflowValue(row, rule, cur, sameYear) : balanceValue(row, rule, cur, sameYear));
            }
            return sum;
        }

        private static BigDecimal balanceValue(Map<String, Object> row, String rule, boolean cur, boolean sameYear) {
            switch (rule) {
                // A row starting in the period gives its opening balance; an older row still in
                // force has had no movement since, so its closing balance is the opening one.
                case "1": return cur ? nvl(row.get("beginlocal")) : nvl(row.get("endlocal"));
                case "2": return nvl(row.get("endlocal"));
                case "3": case "7": return cur ? nvl(row.get("debitlocal")) : BigDecimal.ZERO;
                case "4": case "8": return cur ? nvl(row.get("creditlocal")) : BigDecimal.ZERO;
                case "5": case "9": return sameYear ? nvl(row.get("yeardebitlocal")) : BigDecimal.ZERO;
                case "6": case "0": return sameYear ? nvl(row.get("yearcreditlocal")) : BigDecimal.ZERO;
                case "X": case "7X":
                    // End balance minus the year's net debit gives the balance at the start of the
                    // year, e.g. end 500, year debit 300, year credit 100 gives 300.
                    BigDecimal yearAmount = sameYear ? nvl(row.get("yeardebitlocal")).subtract(nvl(row.get("yearcreditlocal"))) : BigDecimal.ZERO;
                    return nvl(row.get("endlocal")).subtract(yearAmount);
                default: return BigDecimal.ZERO;
            }
        }

        private static BigDecimal cashflowValue(Map<String, Object> row, String rule, boolean cur, boolean sameYear) {
            // Year rules read the year-to-date amount when the row is in the same year; every
            // other rule reads the period amount only from a row starting in that period.
            if ("5".equals(rule) || "6".equals(rule) || "9".equals(rule) || "0".equals(rule)) {
                return sameYear ? nvl(row.get("yearamount")) : BigDecimal.ZERO;
            }
            return cur ? nvl(row.get("amount")) : BigDecimal.ZERO;
        }

        private static BigDecimal nvl(Object value) {
            // Non-decimal values are converted through their text, e.g. a Double 1.5 becomes 1.5.
            return value == null ? BigDecimal.ZERO : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        }
    }
}
