/*
 * Builds the select list, filters and column positions for reading gl_initbalance, so that these
 * rows group like the balance rows and AccBalInitBalFunction can find the year and year-profit
 * amounts of each amount kind. The constructor fixes everything once. getDataSet runs the query,
 * and the index getters turn field names into positions in the selected row.
 */
package kd.fi.gl.report.accbalance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;

/**
 * With profit and loss subtracted: reads the initial balances (gl_initbalance) of the profit and
 * loss accounts, whose year amounts and year profit amounts AccBalInitBalFunction takes out.
 */
public class AccBalInitBalSelector implements ISelector {

	private final AccBalReportQuery reportQuery;
	private final MulOrgQPRpt qpRpt;
	/**
	 * Output names of the selected columns in select order, the alias where a column has one;
	 * every position lookup searches this list.
	 */
	private final List<String> queryField = new ArrayList<>(32);
	private final String selField;
	private final QFilter[] qFilters;
	private final int[] groupIndexes;
	private final OutPutFunction outPutFunction;

	public AccBalInitBalSelector(AccBalReportQuery reportQuery) {
		this.reportQuery = reportQuery;
		this.qpRpt = reportQuery.getQueryParam();
		List<String> sel = new ArrayList<>(32);
		// Account is selected as its master id under the name account, so these rows group by
		// master id.
		for (String field : reportQuery.getGroupByFields()) {
			// An initial balance counts in the start period.
			sel.add("account".equals(field) ? "account.masterid account" : "period".equals(field) ? qpRpt.getStartPeriod() + " period" : field);
		}
		// Org is appended when it is not a group field, so getOrgIndex always finds a column.
		if (!sel.contains("org")) {
			sel.add("org");
		}
		// Prefix outer, type inner: with types "local,for" and group fields account and org,
		// queryField reads account, org, yeardebitlocal, yeardebitfor, yearcreditlocal and so on,
		// so getYearDebitIndexes gives [2, 3].
		for (String prefix : new String[] {"yeardebit", "yearcredit", "yearprofitdebit", "yearprofitcredit"}) {
			for (String t : reportQuery.getOutPutIndex().getTypes().split(",")) {
				sel.add(prefix + t);
			}
		}
		// Keeps the text after the last space: "account.masterid account" becomes account, and
		// plain names stay as they are.
		sel.forEach(s -> queryField.add(s.substring(s.lastIndexOf(' ') + 1)));
		selField = String.join(",", sel);
		groupIndexes = Arrays.stream(reportQuery.getGroupByFields()).mapToInt(queryField::indexOf).toArray();
		qFilters = initQFilters();
		// Created last, after every other field is set, since it receives this selector.
		outPutFunction = new AccBalInitBalFunction(this);
	}

	private QFilter[] initQFilters() {
		List<QFilter> list = new ArrayList<>();
		list.add(new QFilter("org", "in", qpRpt.getFilteredChildOrg()));
		list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
		// With a master id set, only accounts found in either master id map are read, the union of
		// both key sets.
		if (qpRpt.getMasterIdSet() != null) {
			Set<Object> mids = new HashSet<>(reportQuery.getMasterIdMap().keySet());
			mids.addAll(reportQuery.getAllMasterIdMap().keySet());
			list.add(new QFilter("account.masterid", "in", mids));
		}
		list.add(new QFilter("account.pltype", "!=", "0"));
		// One currency is filtered on only when neither synchronised nor all currencies are asked
		// for.
		if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
			list.add(new QFilter("currency", "=", qpRpt.getCurrency()));
		}
		list.addAll(qpRpt.getComAssistFiltersForBal());
		return list.toArray(new QFilter[0]);
	}

	private int[] indexes(String prefix) {
		return Arrays.stream(reportQuery.getOutPutIndex().getTypes().split(",")).mapToInt(t -> queryField.indexOf(prefix + t)).toArray();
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
	public AccBalReportQuery getReportQuery() {
		return reportQuery;
	}

	@Override
	public DataSet getDataSet(QFilter[] filters) {
		// A null argument falls back to the filters built in the constructor.
		return QueryServiceHelper.queryDataSet(getClass().getName(), "gl_initbalance", selField, filters == null ? qFilters : filters, null);
	}

	@Override
	public OutPutFunction getOutPutFunction() {
		return outPutFunction;
	}

	public int[] getGroupIndexes() {
		return groupIndexes;
	}

	public int getAccountIndex() {
		return queryField.indexOf("account");
	}

	public int getOrgIndex() {
		return queryField.indexOf("org");
	}

	public int[] getYearDebitIndexes() {
		return indexes("yeardebit");
	}

	public int[] getYearCreditIndexes() {
		return indexes("yearcredit");
	}

	public int[] getYearProfitDebitIndexes() {
		return indexes("yearprofitdebit");
	}

	public int[] getYearProfitCreditIndexes() {
		return indexes("yearprofitcredit");
	}
}
