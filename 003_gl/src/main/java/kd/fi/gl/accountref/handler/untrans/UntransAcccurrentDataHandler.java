/*
 * Reverses the current-account step by loading two record sets into the shared context for the
 * later untrans handlers. handle runs the old-account query first and the new-account query
 * second. Old-account rows go in as old balance data. New-account rows go in as existing
 * new-account data, grouped by balance key. Both filter builders turn account ids into master ids
 * through bd_accountview before filtering gl_acccurrent, because its account column is matched
 * against those master ids.
 */
package kd.fi.gl.accountref.handler.untrans;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accountref.constant.AcccurrentData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.handler.AcccurrentDataHandler;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;

public class UntransAcccurrentDataHandler extends AcccurrentDataHandler {
	@Override
	public void handle(SingleAccountRefContext context) {
		// 1.查询旧科目的往来数据
		try (DataSet dSet = queryOldAcccurrentData(context)) {
			for (Row row : dSet) {
				// buildAcccurrentData is inherited from AcccurrentDataHandler; it gets true here
				// and false for the new-account rows below.
				AcccurrentData acccurrentData = buildAcccurrentData(context, row, true);
				context.addOldBalData(acccurrentData);
			}
		}

		// 2.查询现有新科目余额数据
		try (DataSet resultSet = queryNewAcccurrentData(context)) {
			for (Row row : resultSet) {
				AcccurrentData balData = buildAcccurrentData(context, row, false);
				// Several rows can share one getBalKey value; the context holds a list per key, as
				// UntransAcccurrentTransHandler's map of lists shows.
				context.addExistNewAcctBalDatas(getBalKey(row), balData);
			}
		}	
	}

	private DataSet queryOldAcccurrentData(SingleAccountRefContext context) {
		List<QFilter> filters = getOldAcccurrentFilter(context);

		// The new-account query uses the same field list, so buildAcccurrentData sees identical
		// columns from both sources, with assgrp.value read as assval.
		return QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"gl_acccurrent",
				"id, period, account, assgrp, assgrp.value assval, bizdate, expiredate, biznum,currency,amountfor, amountbalfor,localcurrency, amount, amountbal, description, voucherid, voucherentry, status, sourcetype, masterid",
				filters.toArray(new QFilter[0]), null);
	}

	private List<QFilter> getOldAcccurrentFilter(SingleAccountRefContext context) {
		Long prePeriodId = context.getPrePeriodId();
		List<QFilter> filters = new ArrayList<QFilter>();
		filters.add(new QFilter("org", QCP.equals, context.getOrgId()));
		filters.add(new QFilter("booktype", QCP.equals, context.getBookTypeId()));
		filters.add(new QFilter("accounttable", QCP.equals, context.getAcctTblRef().getOldAccountTableId()));
		// Inclusive bound: rows in the previous period itself are included along with every
		// earlier one.
		filters.add(new QFilter("period", QCP.less_equals, prePeriodId));
		Set<Long> acctMasterIdSet = new HashSet<>(1024);
		// The ".account" suffix gives this lookup its own query name, apart from the main
		// gl_acccurrent query.
		try (DataSet acctSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account",
				"bd_accountview",
				"id,masterid",
				new QFilter[] { new QFilter("id", QCP.in, context.getOldAccountIds()) }, null)) {
			for (Row row : acctSet) {
				acctMasterIdSet.add(row.getLong("masterid"));
			}
		}
		// Only old rows whose uneffective date equals exactly the context date are picked up.
		filters.add(new QFilter("uneffectivedate", QCP.equals, context.getDate()));
		filters.add(new QFilter("account",  QCP.in, acctMasterIdSet));
		return filters;
	}

	private DataSet queryNewAcccurrentData(SingleAccountRefContext context) {
		List<QFilter> filters = getNewAcccurrentFilter(context);
		DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"gl_acccurrent",
				"id, period, account, assgrp, assgrp.value assval, bizdate, expiredate, biznum,currency,amountfor, amountbalfor,localcurrency, amount, amountbal, description, voucherid, voucherentry, status, sourcetype, masterid",
				filters.toArray(new QFilter[0]), null);
		// Rows whose id equals their own masterid are dropped. For example, id 10 with masterid 10
		// is removed, while id 11 with masterid 10 is kept.
		return dSet.filter("id!=masterid");
	}

	/**
	 * Unlike the old-account filter, there is no period condition here, so existing rows from
	 * every period are matched.
	 */
	private List<QFilter> getNewAcccurrentFilter(SingleAccountRefContext context) {
		List<QFilter> filters = new ArrayList<QFilter>();
		filters.add(new QFilter("org", QCP.equals, context.getOrgId()));
		filters.add(new QFilter("booktype", QCP.equals, context.getBookTypeId()));
		filters.add(new QFilter("accounttable", QCP.equals, context.getAcctTblRef().getNewAccountTableId()));
		
		AccountTableRef accountTableRef = context.getAcctTblRef();
		Set<Long> newAccountIds = new HashSet<>(1024);
		for (Long oldAccountId : context.getOldAccountIds()) {
			// Old ids with no mapped new account are skipped, so they add nothing to the filter.
			Long newAccountId = accountTableRef.getNewAccountId(oldAccountId);
			if(newAccountId != null)
				newAccountIds.add(newAccountId);
		}
		
		Set<Long> acctMasterIdSet = new HashSet<>(1024);
		try (DataSet acctSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account",
				"bd_accountview",
				"id,masterid",
				new QFilter[] { new QFilter("id", QCP.in, newAccountIds) }, null)) {
			for (Row row : acctSet) {
				acctMasterIdSet.add(row.getLong("masterid"));
			}
		}
		
		// This matches getEndDate(), the same value UntransAcccurrentSaveHandler writes into
		// reopened old rows.
		filters.add(new QFilter("uneffectivedate", QCP.equals, BalanceTransferUtils.getEndDate()));
		filters.add(new QFilter("account", QCP.in, acctMasterIdSet));
		return filters;
	}
}
