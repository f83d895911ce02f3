/*
 * Maps one input row, laid out by the voucher selector's field list, onto an output array laid out
 * by the report's row meta. Fields with the same name in both are copied first, then voucher
 * fields are written under their output names, row type and index are set, and the end amounts are
 * derived. The profit and loss subclass reuses getData through the protected constructor, which
 * leaves selector null.
 */
package kd.fi.gl.report.subledger;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.OutPutFunction;
import kd.fi.gl.report.common.RptUtil;

/**
 * Turns a voucher entry into a detail row (row type "2"): fields of the same name are copied, the
 * account is moved up to the queried level, the quantity and price go to the entry's side, and the
 * end amounts are debit minus credit.
 */
public class SubLedgerVouFunction implements OutPutFunction {

	protected SubLedgerVouSelector selector;
	protected SubLedgerOutPutIndex opIndex;
	protected SubLedgerReportQuery reportQuery;
	private final List<String> inFields;
	private final SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");
	/** Input position per output position (-1: none), resolved on the first row. */
	private int[] copyIndexes;

	public SubLedgerVouFunction(SubLedgerVouSelector selector) {
		this(selector.getReportQuery(), selector.getQueryFields());
		this.selector = selector;
	}

	protected SubLedgerVouFunction(SubLedgerReportQuery reportQuery, List<String> inFields) {
		this.reportQuery = reportQuery;
		this.opIndex = reportQuery.getOutPutIndex();
		this.inFields = inFields;
	}

	@Override
	public void output(Row row, ICollector collector) {
		collector.collect(getData(row));
	}

	protected Object[] getData(Row row) {
		RowMeta rowMeta = reportQuery.getRowMeta();
		// The position map is built on the first call and reused, so one instance relies on the
		// row meta and input fields staying the same for every row.
		if (copyIndexes == null) {
			copyIndexes = new int[rowMeta.getFieldCount()];
			for (int i = 0; i < copyIndexes.length; i++) {
				copyIndexes[i] = inFields.indexOf(rowMeta.getFieldName(i));
			}
		}
		Object[] result = new Object[copyIndexes.length];
		for (int i = 0; i < copyIndexes.length; i++) {
			if (copyIndexes[i] != -1) {
				result[i] = row.get(copyIndexes[i]);
			}
		}
		Long org = row.getLong(in("org"));
		// Replaces the copied account with the master id at the queried level for the row's org.
		result[opIndex.getAccountIndex()] = reportQuery.getAcctMidOnLevel(org, row.getLong(in("account")));
		Date bookedDate = row.getDate(in("bookeddate"));
		set(result, "bookeddatestr", bookedDate == null ? "" : dFormat.format(bookedDate));
		set(result, "voucherno", row.get(in("billno")));
		set(result, "desc", row.get(in("edescription")));
		set(result, "voucherid", row.get(in("id")));
		set(result, "accountseq", row.get(in("seq")));
		Long vchType = row.getLong(in("vouchertype"));
		// A null or 0 voucher type leaves vtnumber as copied, or null.
		if (vchType != null && vchType != 0L) {
			DynamicObject type = reportQuery.getVchTypeCache().getUnchecked(vchType);
			set(result, "vtnumber", type == null ? null : type.getString("number"));
		}
		result[opIndex.getRowTypeIndex()] = "2";
		result[opIndex.getRowIndex()] = "1";
		set(result, "count", 1);
		// Only entrydc "1" counts as debit; any other value, null included, counts as credit.
		boolean debit = "1".equals(row.getString(in("entrydc")));
		int qty = rowMeta.getFieldIndex("debitqty", false);
		if (qty != -1) {
			// The side opposite to the entry gets a zero quantity: creditqty on a debit entry,
			// debitqty on a credit entry.
			result[debit ? rowMeta.getFieldIndex("creditqty") : qty] = BigDecimal.ZERO;
		}
		int price = in("price");
		if (price != -1) {
			set(result, debit ? "debitprice" : "creditprice", row.get(price));
		}
		int[] debits = opIndex.getDebitIndexes();
		int[] credits = opIndex.getCreditIndexes();
		int[] ends = opIndex.getEndIndexesArr();
		// For each amount type end is debit minus credit, with null taken as zero: debit 100 and
		// credit null give 100, debit null and credit 30 give -30.
		for (int i = 0; i < ends.length; i++) {
			result[ends[i]] = RptUtil.subtract(result[debits[i]], result[credits[i]]);
		}
		return result;
	}

	private int in(String field) {
		return inFields.indexOf(field);
	}

	private void set(Object[] result, String field, Object value) {
		int index = reportQuery.getRowMeta().getFieldIndex(field, false);
		if (index != -1) {
			result[index] = value;
		}
	}
}
