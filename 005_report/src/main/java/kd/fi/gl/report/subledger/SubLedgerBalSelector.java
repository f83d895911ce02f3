/*
 * Reads gl_balance rows of the report's orgs, book type, account table and accounts that begin at
 * or before the start period and are still open after it. The constructor's order matters: initSel
 * fills queryField, which initIndexes and setIndexes then search, so the column positions are only
 * valid once both have run. The output function is built last and is handed this selector, so it
 * reads the stored positions. getDataSet runs the query with the stored filters or with filters
 * passed in. Subclasses go through the protected no-argument constructor and set the same fields
 * in the same order themselves.
 */
package kd.fi.gl.report.subledger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;

/**
 * Reads the balance rows (gl_balance) that give the opening balance and the year amounts before
 * the start period; SubLedgerBalFunction turns them into opening rows.
 */
public class SubLedgerBalSelector implements ISelector {

	/**
	 * Each # is replaced by one amount type, e.g. the type local gives
	 * beginlocal,endlocal,debitlocal,creditlocal,yeardebitlocal,yearcreditlocal.
	 */
	protected static final String AMOUNT_FIELD = "begin#,end#,debit#,credit#,yeardebit#,yearcredit#";

	protected SubLedgerReportQuery reportQuery;
	protected QueryParamRpt qpRpt;
	protected QFilter[] qFilters;
	protected OutPutFunction outPutFunction;
	protected String selField;
	protected List<String> queryField;

	protected int orgIndex;
	protected List<Integer> comAssistIndexer;
	protected int accountIndex;
	/**
	 * -1 marks a column left out of the select list: indexOf returns -1 when currency, assgrp or
	 * measureunit is not selected, so readers must check for it before reading the row.
	 */
	protected int currencyIndex = -1;
	protected int assgrpIndex = -1;
	protected int measureunitIndex = -1;
	protected int startPeriodIndex;
	protected int endPeriodIndex;
	protected int[] beginIndexes;
	protected int[] endIndexes;
	protected int[] debitIndexes;
	protected int[] creditIndexes;
	protected int[] yearDebitIndexes;
	protected int[] yearCreditIndexes;

	/**
	 * Leaves every field unset, so the subclass constructor has to fill them in the same order as
	 * the public constructor.
	 */
	protected SubLedgerBalSelector() {
	}

	public SubLedgerBalSelector(SubLedgerReportQuery reportQuery) {
		this.reportQuery = reportQuery;
		this.qpRpt = reportQuery.getQueryParam();
		this.selField = initSel();
		this.qFilters = initQFilters();
		initIndexes();
		this.outPutFunction = new SubLedgerBalFunction(this);
	}

	/** The select list; fills queryField with the column names. */
	protected String initSel() {
		// The column order is account, org, the common assists, then currency, assgrp and
		// measureunit when enabled, six amounts per type, and last period and endperiod.
		List<String> sel = new ArrayList<>(32);
		sel.add("account");
		sel.add("org");
		qpRpt.getCommonAssists().forEach(commonAssist -> sel.add(commonAssist.key));
		if (qpRpt.isQueryCurrency()) {
			sel.add("currency");
		}
		if (qpRpt.isShowAssist()) {
			sel.add("assgrp");
		}
		if (qpRpt.isShowQty()) {
			sel.add("measureunit");
		}
		for (String type : reportQuery.getOutPutIndex().getTypes().split(",")) {
			sel.addAll(Arrays.asList(AMOUNT_FIELD.replace("#", type).split(",")));
		}
		sel.add("period");
		sel.add("endperiod");
		// Keeps the text after the last space, i.e. the alias of an "expression alias" entry, so
		// "account.masterid account" is found as "account"; a plain name stays whole because
		// lastIndexOf gives -1 and substring(0) returns it unchanged.
		queryField = sel.stream().map(s -> s.substring(s.lastIndexOf(' ') + 1)).collect(Collectors.toList());
		return String.join(",", sel);
	}

	protected void initIndexes() {
		orgIndex = queryField.indexOf("org");
		comAssistIndexer = qpRpt.getCommonAssists().stream().map(comAssist -> queryField.indexOf(comAssist.key)).collect(Collectors.toList());
		accountIndex = queryField.indexOf("account");
		currencyIndex = queryField.indexOf("currency");
		assgrpIndex = queryField.indexOf("assgrp");
		measureunitIndex = queryField.indexOf("measureunit");
		startPeriodIndex = queryField.indexOf("period");
		endPeriodIndex = queryField.indexOf("endperiod");
		beginIndexes = setIndexes("begin");
		endIndexes = setIndexes("end");
		debitIndexes = setIndexes("debit");
		creditIndexes = setIndexes("credit");
		yearDebitIndexes = setIndexes("yeardebit");
		yearCreditIndexes = setIndexes("yearcredit");
	}

	/** One position per amount kind of the output, e.g. debitlocal, debitfor. */
	protected int[] setIndexes(String prefix) {
		// For the types "local,for" and the prefix "debit" this gives the positions of debitlocal
		// and debitfor in that order, so position i of every amount array refers to the same
		// amount type; a missing column gives -1.
		return Arrays.stream(reportQuery.getOutPutIndex().getTypes().split(",")).mapToInt(type -> queryField.indexOf(prefix + type)).toArray();
	}

	protected QFilter[] initQFilters() {
		List<QFilter> list = new ArrayList<>();
		list.add(new QFilter("org", "in", qpRpt.getAllEntityOrgs()));
		list.addAll(qpRpt.getComAssistFiltersForBal());
		list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
		list.add(new QFilter("accounttable", "=", qpRpt.getAccountTable()));
		// Rows still open after the start period, beginning at the latest in it.
		list.add(new QFilter("endperiod", "in", PeriodUtil.getAvailableEndPeriodIds(">", qpRpt.getStartPeriod(), qpRpt.getAllEntityOrgs().toArray(new Long[0]))));
		list.add(new QFilter("period", "<=", qpRpt.getStartPeriod()));
		list.add(new QFilter("account", "in", reportQuery.getAllQueryMids()));
		// The currency filter is only added when neither the synchronized nor the all-currency
		// option is set.
		if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
			list.add(new QFilter("currency", "=", qpRpt.getCurrency()));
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
		// A null argument runs the stored filters; any other array replaces them whole rather than
		// adding to them.
		return QueryServiceHelper.queryDataSet(getClass().getName() + ".balance", "gl_balance", selField, filter == null ? qFilters : filter, null);
	}

	@Override
	public OutPutFunction getOutPutFunction() {
		return outPutFunction;
	}

	public void setOutPutFunction(OutPutFunction outPutFunction) {
		this.outPutFunction = outPutFunction;
	}

	/**
	 * num is a position in getCommonAssists, the order in which comAssistIndexer was built.
	 */
	public int getComAssistIndex(int num) {
		return comAssistIndexer.get(num);
	}

	public int getOrgIndex() {
		return orgIndex;
	}

	public int getAccountIndex() {
		return accountIndex;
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

	public int getStartPeriodIndex() {
		return startPeriodIndex;
	}

	public int getEndPeriodIndex() {
		return endPeriodIndex;
	}

	public int[] getBeginIndexes() {
		return beginIndexes;
	}

	public int[] getEndIndexes() {
		return endIndexes;
	}

	public int[] getDebitIndexes() {
		return debitIndexes;
	}

	public int[] getCreditIndexes() {
		return creditIndexes;
	}

	public int[] getYearDebitIndexes() {
		return yearDebitIndexes;
	}

	public int[] getYearCreditIndexes() {
		return yearCreditIndexes;
	}
}
