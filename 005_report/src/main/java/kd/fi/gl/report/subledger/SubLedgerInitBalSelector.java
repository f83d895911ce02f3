package kd.fi.gl.report.subledger;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * With profit and loss subtracted: reads the initial balances of the profit and loss accounts
 * (gl_initbalance) and takes out their year amounts not yet carried to profit. The rows are laid
 * out like balance rows of the start period, so SubLedgerBalFunction turns them into opening rows:
 * the year debit is yearprofitdebit - yeardebit (likewise credit), and the balance their net.
 */
public class SubLedgerInitBalSelector extends SubLedgerBalSelector {

	public SubLedgerInitBalSelector(SubLedgerReportQuery reportQuery) {
		this.reportQuery = reportQuery;
		this.qpRpt = reportQuery.getQueryParam();
		this.selField = initSel();
		this.qFilters = initQFilters();
		initIndexes();
		this.outPutFunction = new SubLedgerBalFunction(this);
	}

	@Override
	protected String initSel() {
		List<String> sel = new ArrayList<>(32);
		sel.add("account.masterid account");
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
		for (String t : reportQuery.getOutPutIndex().getTypes().split(",")) {
			String bal = String.format("yearprofitdebit%1$s-yeardebit%1$s-yearprofitcredit%1$s+yearcredit%1$s", t);
			sel.add(bal + " begin" + t);
			sel.add(bal + " end" + t);
			sel.add("0 debit" + t);
			sel.add("0 credit" + t);
			sel.add(String.format("yearprofitdebit%1$s-yeardebit%1$s yeardebit%1$s", t));
			sel.add(String.format("yearprofitcredit%1$s-yearcredit%1$s yearcredit%1$s", t));
		}
		// The rows count as balances of the start period that stay open.
		sel.add(qpRpt.getStartPeriod() + " period");
		sel.add(GLUtil.MAX_PERIOD + " endperiod");
		queryField = sel.stream().map(s -> s.substring(s.lastIndexOf(' ') + 1)).collect(Collectors.toList());
		return String.join(",", sel);
	}

	@Override
	protected QFilter[] initQFilters() {
		List<QFilter> list = new ArrayList<>();
		list.add(new QFilter("org", "in", qpRpt.getAllEntityOrgs()));
		list.addAll(qpRpt.getComAssistFiltersForBal());
		list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
		list.add(new QFilter("account.masterid", "in", reportQuery.getAllQueryMids()));
		list.add(new QFilter("account.pltype", "!=", "0"));
		if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
			list.add(new QFilter("currency", "=", qpRpt.getCurrency()));
		}
		return list.toArray(new QFilter[0]);
	}

	@Override
	public DataSet getDataSet(QFilter[] filter) {
		return QueryServiceHelper.queryDataSet(getClass().getName() + ".initbalance", "gl_initbalance", selField, filter == null ? qFilters : filter, null);
	}
}
