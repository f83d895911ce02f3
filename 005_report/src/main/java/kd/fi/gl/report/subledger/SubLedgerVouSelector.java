/*
 * Builds, once in the constructor, the select list and filter array for reading voucher headers
 * with their entries from the report's query parameters, then hands itself to a
 * SubLedgerVouFunction, which is created last so the fields and filters are already set. The
 * select list is one comma-joined string; queryField keeps the alias of each item in the same
 * order, so getIndex and its helpers give a value's position in a result row. getDataSet runs the
 * select through VoucherQueryUtils, using the caller's filters or, when those are null, the built
 * ones.
 */
package kd.fi.gl.report.subledger;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.enums.SubLedgerSortFieldEnum;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.common.OutPutFunction;

/**
 * Reads the voucher entries of the queried periods; SubLedgerVouFunction turns each into a detail
 * row.
 */
public class SubLedgerVouSelector implements ISelector {

	protected QueryParamRpt qpRpt;
	protected String selField;
	protected List<String> queryField;
	protected QFilter[] qFilters;
	protected SubLedgerReportQuery reportQuery;
	protected OutPutFunction outPutFunction;
	/**
	 * Extra caller filter; it is added as the last filter only when it is not null.
	 */
	private final QFilter voucherFilter;

	public SubLedgerVouSelector(SubLedgerReportQuery reportQuery, QFilter voucherFilter) {
		this.voucherFilter = voucherFilter;
		this.reportQuery = reportQuery;
		this.qpRpt = reportQuery.getQueryParam();
		this.selField = initSel();
		this.qFilters = initQFilters();
		this.outPutFunction = new SubLedgerVouFunction(this);
	}

	/**
	 * Each item is either a bare field or "path alias", and its column name is the text after the
	 * last space: "entries.id fentryid" gives "fentryid", and "id" gives "id". queryField is set
	 * here as a side effect, so it exists only after construction.
	 */
	private String initSel() {
		List<String> sel = new ArrayList<>(32);
		sel.add("id");
		sel.add("billno");
		sel.add("vouchertype");
		sel.add("bookeddate");
		sel.add("bizdate");
		sel.add("period");
		sel.add("org");
		sel.add("entries.id fentryid");
		sel.add("entries.edescription edescription");
		sel.add("entries.account account");
		sel.add("entries.localrate localrate");
		// Each common assist is read from the entry under its own key as alias, so filters and
		// indexes can use the bare key.
		qpRpt.getCommonAssists().forEach(commonAssist -> sel.add("entries." + commonAssist.key + " " + commonAssist.key));
		if (qpRpt.isQueryCurrency()) {
			sel.add("entries.currency currency");
		}
		if (qpRpt.isShowAssist()) {
			sel.add("entries.assgrp assgrp");
		}
		if (qpRpt.isShowQty()) {
			sel.add("entries.measureunit measureunit");
		}
		sel.add("entries.debitlocal debitlocal");
		sel.add("entries.creditlocal creditlocal");
		if (qpRpt.isQueryCurrency()) {
			sel.add("entries.debitori debitfor");
			sel.add("entries.creditori creditfor");
		}
		sel.add("entries.entrydc entrydc");
		if (qpRpt.isShowQty()) {
			// One quantity, read on the side of the entry's direction.
			sel.add("entries.quantity debitqty");
			sel.add("entries.quantity creditqty");
		}
		if (qpRpt.isShowPrice()) {
			sel.add("entries.price price");
		}
		sel.add("entries.seq seq");
		// A sort field's alias is the text after its first dot: "entries.project" gives "project",
		// and a field with no dot keeps its whole name. The field is selected only when it is not
		// already a standard sort field and the report's row meta has a column of that alias.
		List<Object> sortEntry = reportQuery.getSortEntry();
		if (sortEntry != null) {
			for (Object obj : sortEntry) {
				String field = ((DynamicObject) obj).getString("fieldcombo");
				String alias = field.substring(field.indexOf('.') + 1);
				if (!SubLedgerSortFieldEnum.isIn(field) && reportQuery.getRowMeta().getFieldIndex(alias, false) != -1) {
					sel.add(field + " " + alias);
				}
			}
		}
		queryField = sel.stream().map(s -> s.substring(s.lastIndexOf(' ') + 1)).collect(Collectors.toList());
		return String.join(",", sel);
	}

	private QFilter[] initQFilters() {
		List<QFilter> list = new ArrayList<>();
		list.add(new QFilter("org", "in", qpRpt.getAllEntityOrgs()));
		list.add(new QFilter("booktype", "=", qpRpt.getBookType()));
		list.addAll(qpRpt.getComAssistFiltersForBill(key -> "entries." + key));
		// Period bounds are inclusive at both ends.
		list.add(new QFilter("period", ">=", qpRpt.getStartPeriod()));
		list.add(new QFilter("period", "<=", qpRpt.getEndPeriod()));
		list.add(new QFilter("billstatus", "in", new String[] {"B", "C"}));
		list.add(new QFilter("entries.account", "in", reportQuery.getAllQueryIds()));
		// The currency is narrowed only when the query is neither in synthetic currency nor across
		// all currencies.
		if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
			list.add(new QFilter("entries.currency", "=", qpRpt.getCurrency()));
		}
		// With profit and loss subtracted, the transfer vouchers are left out.
		if (qpRpt.isSubstractPL()) {
			list.add(new QFilter("sourcetype", "!=", "1"));
		}
		if (voucherFilter != null) {
			list.add(voucherFilter);
		}
		return list.toArray(new QFilter[0]);
	}

	public QFilter[] getFilters() {
		return qFilters;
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
		// A null argument falls back to the filters built in the constructor.
		return VoucherQueryUtils.queryDataSet(selField, filter == null ? qFilters : filter, null, -1);
	}

	@Override
	public OutPutFunction getOutPutFunction() {
		return outPutFunction;
	}

	public void setOutPutFunction(OutPutFunction outPutFunction) {
		this.outPutFunction = outPutFunction;
	}

	/**
	 * Returns -1 for an alias that was not selected; "assgrp", for example, is missing when
	 * assists are not shown.
	 */
	public int getIndex(String field) {
		return queryField.indexOf(field);
	}

	public int getOrgIndex() {
		return getIndex("org");
	}

	public int getAssgrpIndex() {
		return getIndex("assgrp");
	}
}
