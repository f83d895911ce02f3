/*
 * Builds and runs the voucher-entry query that covers the current year's first period up to, but
 * not including, the report's start period. The constructor fills the state in a fixed order.
 * initSel produces the select string and the alias list queryField. initQFilters produces the
 * default filters. initIndexes records where each alias sits in queryField. The output function
 * receives this selector and reads column positions through the index getters. getDataSet runs the
 * query with either the filters passed in or the defaults, so every index refers to the column
 * order that initSel produced.
 */
package kd.fi.gl.report.subledger;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.util.GLUtil;

/**
 * 查询本年首期至起始期间之前的凭证分录
 */
public class SubLedgerPLVouSelector implements ISelector {

    /**
     * Report parameters, taken from the report query when the object is built; initSel and
     * initQFilters read them for their option flags.
     */
    private QueryParamRpt qpRpt;
    private String selField;
    /**
     * Output alias of each selected column in select order; filled as a side effect of initSel and
     * searched by every index lookup.
     */
    private List<String> queryField;
    private QFilter[] qFilters;
    private SubLedgerReportQuery reportQuery;
    private SubLedgerPLVouFunction outPutFunction;

    private int orgIndex;
    /**
     * One position per common assist, in the order getCommonAssists returns them;
     * getComAssistIndex(n) reads entry n.
     */
    private List<Integer> comAssistIndexer;
    private int accountIndex;
    private int bookDateIndex;
    private int bizDateIndex;
    private int vouNoIndex;
    private int vouTypeIndex;
    private int descIndex;
    private int vouIdIndex;
    private int vouEntryIdIndex;
    private static final String FENTRY_ID = "fentryid";
    private int currencyIndex;
    private int assgrpIndex;
    private int measureunitIndex;
    private int entryDcIndex;
    /**
     * Positions of the debit amount columns, one per output type; creditIndexes holds the matching
     * credit positions in the same type order.
     */
    private int[] debitIndexes;
    private int[] creditIndexes;
    private int periodIndex;
    private int seqIndex;

    /**
     * Extra voucher filter supplied by the caller; it may be null, in which case nothing is
     * appended.
     */
    private QFilter voucherFilter;


    public SubLedgerPLVouSelector(SubLedgerReportQuery reportQuery, QFilter voucherFilter) {
        this.voucherFilter = voucherFilter;
        this.reportQuery = reportQuery;
        this.qpRpt = reportQuery.getQueryParam();
        // initSel must run before initIndexes because it is what fills queryField; qpRpt must
        // already be set because both init methods read its options.
        this.selField = initSel();
        this.qFilters = initQFilters();
        this.outPutFunction = new SubLedgerPLVouFunction(this);
        initIndexes();
    }

    private void initIndexes() {
        this.orgIndex = queryField.indexOf("org");
        // A common-assist key missing from queryField yields -1 here, as indexOf does for every
        // other lookup in this method.
        this.comAssistIndexer = qpRpt.getCommonAssists().stream().map(comAssist -> queryField.indexOf(comAssist.key)).collect(Collectors.toList());
        this.accountIndex = queryField.indexOf("account");
        this.bookDateIndex = queryField.indexOf("bookeddate");
        this.bizDateIndex = queryField.indexOf("bizdate");
        this.vouNoIndex = queryField.indexOf("billno");
        this.vouTypeIndex = queryField.indexOf("vouchertype");
        this.descIndex = queryField.indexOf("edescription");
        this.vouIdIndex = queryField.indexOf("id");
        this.vouEntryIdIndex = queryField.indexOf(FENTRY_ID);
        this.currencyIndex = queryField.indexOf("currency");
        this.assgrpIndex = queryField.indexOf("assgrp");
        this.measureunitIndex = queryField.indexOf("measureunit");
        this.entryDcIndex = queryField.indexOf("entrydc");
        // Debit and credit positions come from the prefix joined to each output type, so their
        // length and order follow getTypes rather than the options used in initSel.
        this.debitIndexes = setIndexes("debit");
        this.creditIndexes = setIndexes("credit");
        this.periodIndex = queryField.indexOf("period");
        this.seqIndex = queryField.indexOf("seq");

    }

    /**
     * Maps each prefixed name to its position in queryField; a name that initSel did not select,
     * such as debitfor when currency is not queried, becomes -1.
     */
    private int[] setIndexes(String flag) {
        List<Integer> list = new ArrayList<>(8);
        for (String field : merge(flag)) {
            list.add(this.queryField.indexOf(field));
        }
        return list.stream().mapToInt(x -> x).toArray();
    }

    /**
     * Crosses comma-separated prefixes with comma-separated output types; for example, prefix
     * "debit" and types "local,for" give debitlocal and debitfor.
     */
    private String[] merge(String prefix) {
        List<String> list = new ArrayList<>();
        for (String pre : prefix.split(",")) {
            for (String suf : reportQuery.getOutPutIndex().getTypes().split(",")) {
                list.add(pre + suf);
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * Each entry is either a bare field or "path alias"; entry fields are read through the entries
     * collection and renamed with an alias.
     */
    private String initSel() {
        List<String> sel = new ArrayList<>(16);
        sel.add("id");
        sel.add("billno");
        sel.add("vouchertype");
        sel.add("bookeddate");
        sel.add("bizdate");
        sel.add("period");
        // Without the fentryid alias, the voucher id and the entry id would both map to "id" in
        // queryField, and indexOf would find only the first of them.
        sel.add(String.join("", "entries", ".", "id", " ", FENTRY_ID));
        sel.add(String.join("", "entries", ".", "edescription", " ", "edescription"));
        sel.add(String.join("", "entries", ".", "account", " ", "account"));
        sel.add("org");

        qpRpt.getCommonAssists().forEach(commonAssist -> sel.add("entries" + "." + commonAssist.key + " " + commonAssist.key));

        if (qpRpt.isQueryCurrency()) {
            sel.add(String.join("", "entries", ".", "currency", " ", "currency"));
        }
        if (qpRpt.isShowAssist()) {
            sel.add(String.join("", "entries", ".", "assgrp", " ", "assgrp"));
        }
        if (qpRpt.isShowQty()) {
            sel.add(String.join("", "entries", ".", "measureunit", " ", "measureunit"));
        }

        sel.add(String.join("", "entries", ".", "debitlocal", " ", "debitlocal"));
        sel.add(String.join("", "entries", ".", "creditlocal", " ", "creditlocal"));
        if (qpRpt.isQueryCurrency()) {
            // Original-currency amounts are aliased debitfor/creditfor so that they match the
            // names merge builds from the output types.
            sel.add(String.join("", "entries", ".", "debitori", " ", "debitfor"));
            sel.add(String.join("", "entries", ".", "creditori", " ", "creditfor"));
        }

        sel.add(String.join("", "entries", ".", "entrydc", " ", "entrydc"));

        if (qpRpt.isShowQty()) {
            // The same entry quantity feeds both the debit and credit quantity columns, and price
            // is handled the same way; the output function chooses which one applies.
            sel.add(String.join("", "entries", ".", "quantity", " ", "debitqty"));
            sel.add(String.join("", "entries", ".", "quantity", " ", "creditqty"));
        }
        if (qpRpt.isShowPrice()) {
            sel.add(String.join("", "entries", ".", "price", " ", "debitprice"));
            sel.add(String.join("", "entries", ".", "price", " ", "creditprice"));
        }

        sel.add(String.join("", "entries", ".", "seq", " ", "seq"));

        // Keeps the text after the space as the alias; "entries.debitori debitfor" gives debitfor,
        // and "billno" is kept as is.
        queryField = new ArrayList<>();
        for (String s : sel) {
            String[] split = s.split(" ");
            if (split.length == 1) {
                queryField.add(split[0]);
            } else {
                queryField.add(split[1]);
            }
        }

        // The list's toString is "[id, billno, ...]"; removing the brackets leaves the
        // comma-separated select string.
        return sel.toString().replace("[", "").replace("]", "");
    }

    /**
     * Default filters: the report's organisations and book type, the common-assist filters on
     * entry fields, a period range, status and source type, the queried accounts, and an optional
     * currency.
     */
    private QFilter[] initQFilters() {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", "in", qpRpt.getAllEntityOrgs()));
        list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
        list.addAll(qpRpt.getComAssistFiltersForBill(key -> "entries" + "." + key));

        //期间处理
        list.add(new QFilter("period", ">=", GLUtil.getCurYearMinPeriod(qpRpt.getStartPeriod()).getPkValue()));
        // Together with the lower bound above, this keeps periods from the current year's first
        // period up to, but not including, the start period.
        list.add(new QFilter("period", "<", qpRpt.getStartPeriod()));

        // Only bills with status B or C and source type "1" are counted.
        list.add(new QFilter("billstatus", "in", new String[]{"B", "C"}));
        list.add(new QFilter("sourcetype", "=", "1"));
        list.add(new QFilter("entries.account", "in", reportQuery.getAllQueryIds()));

        // A single currency is filtered only when the report is neither synthesising currencies
        // nor showing all of them.
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            list.add(new QFilter("entries.currency", "=", qpRpt.getCurrency()));
        }
        if (voucherFilter != null) {
            list.add(voucherFilter);
        }
        return list.toArray(new QFilter[0]);
    }

    @Override
    public List<String> getQueryFields() {
        return queryField;
    }

    @Override
    public QFilter[] getQFilters() {
        return qFilters;
    }

    @Override
    public SubLedgerReportQuery getReportQuery() {
        return reportQuery;
    }

    @Override
    public DataSet getDataSet(QFilter[] filter) {
        // A null argument falls back to the filters built in the constructor; any other array
        // replaces them entirely rather than being added to them.
        return VoucherQueryUtils.queryDataSet(selField, filter == null ? qFilters : filter, null, -1);
    }

    /**
     * num is a position in the common-assist list and must be within its size, otherwise the list
     * throws.
     */
    public int getComAssistIndex(int num) {
        return comAssistIndexer.get(num);
    }

    @Override
    public OutPutFunction getOutPutFunction() {
        return outPutFunction;
    }

    public int getAccountIndex() {
        return accountIndex;
    }

    public int getBookDateIndex() {
        return bookDateIndex;
    }

    public int getBizDateIndex() {
        return bizDateIndex;
    }

    public int getVouNoIndex() {
        return vouNoIndex;
    }

    public int getDescIndex() {
        return descIndex;
    }

    public int getVouIdIndex() {
        return vouIdIndex;
    }

    public int getVouEntryIdIndex() {
        return vouEntryIdIndex;
    }

    public int getCurrencyIndex() {
        return currencyIndex;
    }

    public int getAssgrpIndex() {
        return assgrpIndex;
    }

    public int getMeasureunitIndex() {
        return measureunitIndex;
    }

    public int getEntryDCIndex() {
        return entryDcIndex;
    }

    public int[] getDebitIndexes() {
        return debitIndexes;
    }

    public int[] getCreditIndexes() {
        return creditIndexes;
    }

    public int getPeriodIndex() {
        return periodIndex;
    }

    public int getSeqIndex() {
        return seqIndex;
    }

    public int getVouTypeIndex() {
        return vouTypeIndex;
    }

    public int getOrgIndex() {return orgIndex;}

    public void setOutPutFunction(SubLedgerPLVouFunction outPutFunction) {
        this.outPutFunction = outPutFunction;
    }

}
