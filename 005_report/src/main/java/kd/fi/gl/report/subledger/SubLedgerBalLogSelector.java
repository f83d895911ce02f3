/*
 * Queries gl_balance_log for the subledger report's opening rows and pairs itself with
 * SubLedgerBalLogFunction, which turns each row into output. It builds the filters, then the
 * select list, then records each column's position in that list. The constructor needs reportQuery
 * and qpRpt set before initQFilters, because the filters read both. Index lookups need queryField,
 * so initSel must run before initIndexes.
 */
package kd.fi.gl.report.subledger;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SubLedgerBalLogSelector extends SubLedgerBalSelector {

	private int operationIndex;

	/**
	 * Fields are assigned in a fixed order: initQFilters needs reportQuery and qpRpt, and
	 * initIndexes needs the list that initSel fills.
	 */
	public SubLedgerBalLogSelector(SubLedgerReportQuery reportQuery) {
		this.reportQuery = reportQuery;
		this.qpRpt = reportQuery.getQueryParam();
		this.qFilters = initQFilters();
		outPutFunction = new SubLedgerBalLogFunction(this);
		initSelField();
	}

	protected int getOperationIndex() {
		return operationIndex;
	}

	/**
	 * A null argument uses the filters built in the constructor; any other array replaces them
	 * entirely.
	 */
	@Override
	public DataSet getDataSet(QFilter[] filter) {
		return QueryServiceHelper.queryDataSet(getClass().getName() + ".balance_log", "gl_balance_log", selField,
				filter == null ? qFilters : filter, null);
	}

	private void initSelField() {
		this.selField = this.initSel();
		this.initIndexes();
	}

	@Override
	protected final String initSel() {
		// Column order in this list sets every index that initIndexes later finds with indexOf.
		List<String> sel = new ArrayList<>(16);
		sel.add("account");
		if (this.qpRpt.isShowRpt() || this.qpRpt.isShowOrg()) {
			sel.add("org");
		}

		this.qpRpt.getCommonAssists().forEach((commonAssist) -> {
			sel.add(commonAssist.key);
		});
		if (this.qpRpt.isQueryCurrency()) {
			sel.add("currency");
		}

		if (this.qpRpt.isShowAssist()) {
			sel.add("assgrp");
		}

		if (this.qpRpt.isShowQty()) {
			sel.add("measureunit");
		}

		// The begin, end and year columns are constant zeros, so their slots exist while only
		// debit, credit and operation come from the log.
		sel.add("operation");
		sel.add("0 beginlocal");
		sel.add("0 endlocal");
		sel.add("debitlocal");
		sel.add("creditlocal");
		sel.add("0 yeardebitlocal");
		sel.add("0 yearcreditlocal");
		if (this.qpRpt.isQueryCurrency()) {
			sel.add("0 beginfor");
			sel.add("0 endfor");
			sel.add("debitfor");
			sel.add("creditfor");
			sel.add("0 yeardebitfor");
			sel.add("0 yearcreditfor");
		}

		if (this.qpRpt.isShowQty()) {
			sel.add("0 beginqty");
			sel.add("0 endqty");
			sel.add("debitqty");
			sel.add("creditqty");
			sel.add("0 yeardebitqty");
			sel.add("0 yearcreditqty");
		}

		// The period column is read as the row's start period by initIndexes.
		sel.add("period");
		this.queryField = sel;
		// Turns the list's "[account, org]" form into "account, org" for the query.
		return sel.toString().replace("[", "").replace("]", "");
	}

	@Override
	protected void initIndexes() {
		// orgIndex is set only when org was selected, otherwise it keeps its earlier value.
		if (this.qpRpt.isShowRpt() || this.qpRpt.isShowOrg()) {
			this.orgIndex = this.queryField.indexOf("org");
		}

		this.comAssistIndexer = (List) this.qpRpt.getCommonAssists().stream().map((comAssist) -> {
			return this.queryField.indexOf(comAssist.key);
		}).collect(Collectors.toList());
		this.accountIndex = this.queryField.indexOf("account");
		// indexOf gives -1 for currency or measure unit when they were not selected, and the
		// function then skips them.
		this.currencyIndex = this.queryField.indexOf("currency");
		if (this.qpRpt.isShowAssist()) {
			this.assgrpIndex = this.queryField.indexOf("assgrp");
		}

		this.operationIndex = this.queryField.indexOf("operation");
		this.measureunitIndex = this.queryField.indexOf("measureunit");
		this.startPeriodIndex = this.queryField.indexOf("period");
		this.debitIndexes = this.setIndexes("debit");
		this.creditIndexes = this.setIndexes("credit");
	}

	@Override
	protected final QFilter[] initQFilters() {
		List<QFilter> list = new ArrayList<>();
		list.add(new QFilter("org", "in", this.qpRpt.getAllEntityOrgs()));
		list.addAll(this.qpRpt.getComAssistFiltersForBill((key) -> {
			return key;
		}));
		list.add(new QFilter("booktype", "=", this.qpRpt.getBookType()));
		list.add(new QFilter("accounttable", "=", this.qpRpt.getAccountTable()));
		// Only log rows whose calculated flag is '0' are read.
		list.add(new QFilter("calculated", "=", '0'));
		// Rows at the start period are fetched too; the function drops them because it uses only
		// earlier periods.
		list.add(new QFilter("period", "<=", this.qpRpt.getStartPeriod()));
		list.add(new QFilter("account", "in", this.reportQuery.getAllQueryMids()));

		// A single currency is required only when neither synchronized nor all currencies is
		// chosen.
		if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency())
			list.add(new QFilter("currency", "=", qpRpt.getCurrency()));

		return (QFilter[]) list.toArray(new QFilter[0]);
	}

}
