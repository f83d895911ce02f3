/*
 * Static query helpers for the assist subsidiary ledger: lookup maps of periods, orgs, voucher
 * types, account books and accounts, plus DataSets of balances and voucher entries. Most queries
 * read the MulOrgQPRpt stored under "queryParamRpt" in the param's custom params.
 * queryBalanceGroupDataSet lists the groups of all orgs. The two batch methods narrow balance and
 * voucher queries to one BalanceGroupRow's org, and for GROUP batches also to its account master
 * and currency. Both name the assist value columns assval, assval1, …, so balance and voucher data
 * share column names.
 */
package kd.fi.gl.report.subsidiary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.enums.AssistBalBatchQueryType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.report.export.ExportOption;
import kd.fi.gl.util.GLUtil;

/**
 * 辅助明细账数据集构造：余额分组、期初余额、凭证分录，以及组织、期间、科目、凭证字等映射
 */
public class SubsidiaryReportDatasetBuilder {

    /**
     * gl_balance fields of one batch's balances, including endperiod, which balanceFilters uses
     * for the period overlap.
     */
    private static final String BAL_SELECT = "org,account,assgrp,currency,measureunit,period,endperiod,beginlocal,debitlocal,creditlocal,"
            + "yeardebitlocal,yearcreditlocal,endlocal,beginfor,debitfor,creditfor,yeardebitfor,yearcreditfor,endfor,count";

    /**
     * The quantity column is read under both debitqty and creditqty, and billno under several
     * aliases.
     */
    private static final String VOUCHER_SELECT = "id voucherid,billno,vouchertype,entries.seq accountseq,bizdate,bookeddate,org,entries.id fentryid,"
            + "entries.edescription desc,entries.account account,entries.entrydc entrydc,entries.creditlocal creditlocal,entries.debitlocal debitlocal,"
            + "entries.currency currency,entries.debitori debitfor,entries.creditori creditfor,entries.measureunit measureunit,"
            + "entries.quantity debitqty,entries.quantity creditqty,period,"
            // 报表行的其余列，取值由转换后的行覆盖，这里只确定列及类型
            + "entries.account.name accountname,entries.account.number accountnumber,billno voucherno,billno bookeddatestr,billno rowtype,"
            + "vouchertype.number vtnumber,entries.currency currencylocalid,entries.entrydc dc,entries.debitlocal endlocal,"
            + "entries.debitori endfor,entries.quantity endqty";

    /**
     * Period, booked date, voucher type, number, then entry sequence gives every query the same
     * entry order.
     */
    private static final String VOUCHER_ORDER = "period,bookeddate,vouchertype,billno,entries.seq";

    public static Map<Long, SubsidiaryPeriod> initPeriodMap(FilterInfo filterInfo) {
        // Both bounds come from the filter as long ids.
        return initPeriodMap(filterInfo.getLong("startperiod"), filterInfo.getLong("endperiod"));
    }

    /**
     * The periods from start to end (of the start period's type), by id.
     */
    public static Map<Long, SubsidiaryPeriod> initPeriodMap(long startPeriod, long endPeriod) {
        Map<Long, SubsidiaryPeriod> periodMap = new LinkedHashMap<>(16);
        // The period type is startPeriod / GLUtil.TYPE_PERIOD_L in integer division; periods are
        // then taken by id range and ordered by id. The LinkedHashMap keeps that order, and an end
        // before the start yields an empty map.
        QFilter filter = new QFilter("periodtype", "=", startPeriod / GLUtil.TYPE_PERIOD_L)
                .and("id", ">=", startPeriod).and("id", "<=", endPeriod);
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id,periodyear,enddate", filter.toArray(), "id")) {
            SubsidiaryPeriod subsidiaryPeriod = new SubsidiaryPeriod();
            subsidiaryPeriod.setPeriod(period.getLong("id"));
            subsidiaryPeriod.setPeriodyear(period.getInt("periodyear"));
            subsidiaryPeriod.setEnddate(period.getDate("enddate"));
            periodMap.put(subsidiaryPeriod.getPeriod(), subsidiaryPeriod);
        }
        return periodMap;
    }

    /**
     * Per org, whether balances are shown by the account's direction (system parameter).
     */
    public static Map<Long, Boolean> initOrgAccountdcMap(Set<Long> orgIds) {
        Map<Long, Boolean> result = new HashMap<>(orgIds.size());
        // Boolean.TRUE.equals makes a null parameter count as false.
        orgIds.forEach(orgId -> result.put(orgId, Boolean.TRUE.equals(ReportUtils.getShowByActDCSysParam(orgId))));
        return result;
    }

    public static Map<Long, String> initOrgnameMap(Set<Long> orgIds) {
        Map<Long, String> result = new LinkedHashMap<>(orgIds.size());
        // Sorted by org number, so the LinkedHashMap iterates in that order; ids with no org
        // record are absent.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter("id", "in", orgIds).toArray(), "number")) {
            result.put(org.getLong("id"), org.getString("name"));
        }
        return result;
    }

    /**
     * Voucher type id to name (item1) and to number (item2).
     */
    public static Tuple<Map<Long, String>, Map<Long, String>> initVoucherTypeMap() {
        Map<Long, String> names = new HashMap<>(16);
        Map<Long, String> numbers = new HashMap<>(16);
        // An empty filter array reads every voucher type.
        for (DynamicObject type : QueryServiceHelper.query("gl_vouchertype", "id,name,number", new QFilter[0])) {
            names.put(type.getLong("id"), type.getString("name"));
            numbers.put(type.getLong("id"), type.getString("number"));
        }
        return Tuple.create(names, numbers);
    }

    /**
     * The books of the orgs for the book type: "orgCurLocal" org to base currency and
     * "orgBookStartPeriod" org to start period.
     */
    public static Map<String, Map> initOrgAccountbookMap(Set<Long> orgIds, long bookTypeId) {
        Map<Long, Long> orgCurLocal = new HashMap<>(orgIds.size());
        Map<Long, Long> orgBookStartPeriod = new HashMap<>(orgIds.size());
        QFilter filter = new QFilter("org", "in", orgIds).and("bookstype", "=", bookTypeId);
        // If an org has several books of the type, the last one read wins in both maps; an org
        // with no book is missing, so lookups return null.
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "org,basecurrency,startperiod", filter.toArray())) {
            orgCurLocal.put(book.getLong("org"), book.getLong("basecurrency"));
            orgBookStartPeriod.put(book.getLong("org"), book.getLong("startperiod"));
        }
        // The inner maps are raw-typed, so callers cast them to Map<Long, Long>.
        Map<String, Map> result = new HashMap<>(2);
        result.put("orgCurLocal", orgCurLocal);
        result.put("orgBookStartPeriod", orgBookStartPeriod);
        return result;
    }

    /**
     * Account master id to the version valid at the end of the end period.
     */
    public static Map<Long, SubsidiaryAccount> initAcctMID2IDMap(MulOrgQPRpt qpRpt) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter("id", "=", qpRpt.getEndPeriod()).toArray());
        Map<Long, SubsidiaryAccount> result = new HashMap<>(64);
        // Reads the account versions valid at the end period's end date. Keyed by master id below,
        // so a later row with the same master replaces an earlier one.
        try (DataSet ds = ReportUtils.getAccountInfos(qpRpt.getPorg(), qpRpt.getAccountTable(), period.getDate("enddate"))) {
            for (Row row : ds) {
                SubsidiaryAccount account = toAccount(row);
                result.put(account.getMasterid(), account);
            }
        }
        return result;
    }

    /**
     * Every account version of the account table, by id.
     */
    public static Map<Long, SubsidiaryAccount> initAcctID2MIDMap(MulOrgQPRpt qpRpt) {
        // The name column is chosen by a system parameter of porg and aliased to "name", so
        // toAccount reads both this query and initAcctMID2IDMap the same way.
        String accountNameField = GLUtil.getAcctNameBySysParam(qpRpt.getPorg());
        QFilter filter = new QFilter("accounttable", "=", qpRpt.getAccountTable())
                .and(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", qpRpt.getPorg()));
        Map<Long, SubsidiaryAccount> result = new HashMap<>(64);
        // The aliases match the five fields toAccount reads: account, masterid, dc, name and
        // number.
        try (DataSet ds = QueryServiceHelper.queryDataSet(SubsidiaryReportDatasetBuilder.class.getName() + "#initAcctID2MIDMap", "bd_accountview",
                String.format("masterid, id account, dc, %s name, number", accountNameField), filter.toArray(), null)) {
            for (Row row : ds) {
                SubsidiaryAccount account = toAccount(row);
                result.put(account.getId(), account);
            }
        }
        return result;
    }

    /**
     * The row must hold account, masterid, name, dc and number fields.
     */
    private static SubsidiaryAccount toAccount(Row row) {
        SubsidiaryAccount account = new SubsidiaryAccount();
        account.setId(row.getLong("account"));
        account.setMasterid(row.getLong("masterid"));
        account.setName(row.getString("name"));
        account.setDc(row.getInteger("dc"));
        account.setNumber(row.getString("number"));
        return account;
    }

    /**
     * Balance rows of the orgs valid in some period of the query range (period up to the end
     * period, next change after the start period), for the book type and chosen accounts and
     * currency.
     */
    private static List<QFilter> balanceFilters(MulOrgQPRpt qpRpt, List<Long> orgIds) {
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("org", "in", orgIds));
        filters.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        // A balance row is kept when its validity overlaps the range: it starts at or before the
        // end period and its endperiod lies after the start period. For a query from P5 to P7, a
        // row from P3 with endperiod P6 counts, while one with endperiod P5 does not.
        filters.add(new QFilter("period", "<=", qpRpt.getEndPeriod()));
        filters.add(new QFilter("endperiod", ">", qpRpt.getStartPeriod()));
        // A null master id set means all accounts; the balance account column is compared with
        // master ids.
        if (qpRpt.getMasterIdSet() != null) {
            filters.add(new QFilter("account", "in", qpRpt.getMasterIdSet()));
        }
        // Currency is narrowed only when querying by currency and not all currencies are chosen.
        if (qpRpt.isQueryCurrency() && !qpRpt.isAllCurrency()) {
            filters.add(new QFilter("currency", "=", qpRpt.getCurrency()));
        }
        return filters;
    }

    private static DataSet queryBalance(ReportQueryParam param, List<QFilter> filters, String select) {
        DataSet balance = QueryServiceHelper.queryDataSet(SubsidiaryReportDatasetBuilder.class.getName() + "#queryBalance", "gl_balance",
                select, filters.toArray(new QFilter[0]), null);
        // The joined result must carry the assval columns, since queryBalanceGroupDataSet selects
        // them by name.
        return ReportUtils.joinAssistDataSet(balance, param.getFilter(), new HashMap<>(8));
    }

    private static List<String> assvalNames(FilterInfo filterInfo) {
        List<String> names = new ArrayList<>(4);
        for (int i = 0; i < filterInfo.getFlexFilterItems().size(); i++) {
            // The first column is plain "assval" and later ones are numbered: three flex filter
            // items give assval, assval1 and assval2.
            names.add("assval" + (i == 0 ? "" : i));
        }
        return names;
    }

    /**
     * The balance groups of all orgs: org, assval..., account, currency, period, count.
     */
    public static DataSet queryBalanceGroupDataSet(ReportQueryParam param) {
        MulOrgQPRpt qpRpt = (MulOrgQPRpt) param.getCustomParam().get("queryParamRpt");
        // All entity orgs are queried at once with only the fields the group list needs.
        DataSet balance = queryBalance(param, balanceFilters(qpRpt, qpRpt.getAllEntityOrgs()), "org,account,assgrp,currency,period,endperiod,count");
        List<String> fields = new ArrayList<>();
        fields.add("org");
        fields.addAll(assvalNames(param.getFilter()));
        fields.addAll(Arrays.asList("account", "currency", "period", "count"));
        // After the range filter, endperiod and assgrp are dropped; each group keeps org, assist
        // values, account, currency, period and count.
        return balance.select(fields.toArray(new String[0]));
    }

    /**
     * The balance rows of one batch: the batch's org, and for a group batch also its account and
     * currency; the assist values come as assval, assval1...
     */
    public static DataSet queryPeriodBeginByBatch(ReportQueryParam param, BalanceGroupRow groupRow, AssistBalBatchQueryType batchType) {
        MulOrgQPRpt qpRpt = (MulOrgQPRpt) param.getCustomParam().get("queryParamRpt");
        List<QFilter> filters = balanceFilters(qpRpt, Collections.singletonList(groupRow.getOrgId()));
        if (batchType == AssistBalBatchQueryType.GROUP) {
            filters.add(new QFilter("account", "=", groupRow.getAccountMasterId()));
            // Without querying by currency, the group's currency id is ignored and all currencies
            // of the account are read.
            if (qpRpt.isQueryCurrency()) {
                filters.add(new QFilter("currency", "=", groupRow.getCurrencyId()));
            }
        }
        return queryBalance(param, filters, BAL_SELECT);
    }

    private static List<QFilter> voucherFilters(FilterInfo filterInfo, MulOrgQPRpt qpRpt, Long orgId) {
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        filters.add(new QFilter("period", ">=", qpRpt.getStartPeriod()));
        filters.add(new QFilter("period", "<=", qpRpt.getEndPeriod()));
        // Only vouchers with bill status B or C are read.
        filters.add(new QFilter("billstatus", "in", new String[]{"B", "C"}));
        if (qpRpt.getMasterIdSet() != null) {
            filters.add(new QFilter("entries.account.masterid", "in", qpRpt.getMasterIdSet()));
        }
        if (qpRpt.isQueryCurrency() && !qpRpt.isAllCurrency()) {
            filters.add(new QFilter("entries.currency", "=", qpRpt.getCurrency()));
        }
        // The report filter's extra gl_voucher condition is added when one is set.
        if (filterInfo.getCommFilter("gl_voucher") != null) {
            filters.add(filterInfo.getCommFilter("gl_voucher"));
        }
        return filters;
    }

    /**
     * Renames the flex value columns (named by flex field) to the given aliases, in flex filter order.
     */
    private static DataSet renameFlexFields(DataSet ds, FilterInfo filterInfo, List<String> aliases) {
        // Aliases must be at least as many as the flex filter items; assvalNames makes exactly one
        // per item.
        List<FilterItemInfo> items = filterInfo.getFlexFilterItems();
        Map<String, String> renames = new HashMap<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            renames.put(items.get(i).getPropName(), aliases.get(i));
        }
        List<String> select = new ArrayList<>();
        for (String field : ds.getRowMeta().getFieldNames()) {
            // A flex column named by its prop name p is selected as "p assval"; all other columns
            // keep their names.
            select.add(renames.containsKey(field) ? field + " " + renames.get(field) : field);
        }
        return ds.select(select.toArray(new String[0]));
    }

    /**
     * At most limit voucher entries of one batch (period range, posted or audited vouchers), in
     * period, date and number order; the assist values come as assval, assval1...
     */
    public static DataSet queryVoucherByBatch(ReportQueryParam param, BalanceGroupRow groupRow, int limit, AssistBalBatchQueryType batchType) {
        MulOrgQPRpt qpRpt = (MulOrgQPRpt) param.getCustomParam().get("queryParamRpt");
        FilterInfo filterInfo = param.getFilter();
        List<QFilter> filters = voucherFilters(filterInfo, qpRpt, groupRow.getOrgId());
        if (batchType == AssistBalBatchQueryType.GROUP) {
            filters.add(new QFilter("entries.account.masterid", "=", groupRow.getAccountMasterId()));
            if (qpRpt.isQueryCurrency()) {
                filters.add(new QFilter("entries.currency", "=", groupRow.getCurrencyId()));
            }
        }
        // Negative limits become 0 before the call; buildVoucherSource passes -1 directly instead.
        DataSet voucher = ReportUtils.queryVoucherByAssistGrp(filterInfo, filters.toArray(new QFilter[0]), VOUCHER_SELECT, VOUCHER_ORDER, Math.max(limit, 0));
        // After renaming, voucher flex columns use the same assval names as the balance data of
        // the batch.
        return renameFlexFields(voucher, filterInfo, assvalNames(filterInfo));
    }

    /**
     * The voucher entries of one org for the multi-org subsidiary ledger export, in the layout
     * the voucher converter reads; the assist values keep their flex field names.
     */
    public static DataSet buildVoucherSource(FilterInfo filterInfo, Long orgId, ExportOption exportOption, String accountNameField) {
        // A query parameter built from the filter and entity id is used here instead of the one in
        // the report param.
        MulOrgQPRpt qpRpt = new MulOrgQPRpt(filterInfo, exportOption.getEntityID());
        // Several aliases reuse one source column (quantity, price, debit amounts, entry
        // direction), so the converter finds every column it reads.
        String select = "org orgid,org.name orgname,billno vouchernumber,entries.currency basecurrency,entries.entrydc dc,"
                + "entries.debitlocal endlocal,entries.debitori endfor,entries.quantity endqty,entries.price endprice,"
                + "entries.quantity debitqty,entries.quantity creditqty,entries.price debitprice,entries.price creditprice,entries.account accountid,entries.account.masterid accountmasterid,entries.account." + accountNameField
                + " accountname,entries.account.number accountnumber,entries.account.dc accountdc,bizdate,bookeddate datefield,entries.edescription desc,"
                + "id voucherid,entries.id fentryid,vouchertype,billno,period,entries.localrate localrate,entries.currency currencycolumn,"
                + "entries.creditori creditfor,entries.creditlocal creditlocal,entries.debitori debitfor,entries.debitlocal debitlocal,"
                + "entries.entrydc voucherdc,entries.quantity quantity,entries.measureunit measureunit,entries.price price";
        // Order filter "1" sorts by account number first, keeping each account's entries together
        // ahead of the usual voucher order.
        String order = "1".equals(exportOption.getOrderfilter()) ? "entries.account.number," + VOUCHER_ORDER : VOUCHER_ORDER;
        // No row limit (-1) is passed, and a constant text column rowtype holding "2" is added to
        // every row.
        return ReportUtils.queryVoucherByAssistGrp(filterInfo, voucherFilters(filterInfo, qpRpt, orgId).toArray(new QFilter[0]), select, order, -1)
                .addField("'2'", "rowtype");
    }
}
