/*
 * Adds the entry-currency columns: currency, which becomes a dimension, and debit, credit and end
 * amounts in the original currency. Each fill step first runs the superclass step, then sets
 * currency and its amounts. Voucher rows get debit and credit. Begin rows get endfor, from the
 * balance or from an opening voucher entry. Year rows get the year totals minus the start period's
 * own amounts. enable reads the query type from the current SubLedgerQueryContext.
 */
package kd.fi.gl.report.subledger.export.cms;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.entity.report.FilterInfo;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;

/**
 * Original-currency columns: currency (a grouping dimension) and debit, credit and end amounts in
 * the entry currency. Used unless the query is in base currency only.
 */
public class ForeignCurrencyColumn extends SubLedgerColumnManager {

	@Override
	public List<Field> getFields() {
		List<Field> res = new LinkedList<>();
		res.add(new Field("currency", DataType.LongType));
		res.add(new Field("debitfor", DataType.BigDecimalType));
		res.add(new Field("creditfor", DataType.BigDecimalType));
		res.add(new Field("endfor", DataType.BigDecimalType));
		return res;
	}

	@Override
	public void addDimensionFields(List<String> theirs) {
		theirs.add("currency");
	}

	@Override
	public Set<String> getVoucherSelectors() {
		Set<String> res = super.getVoucherSelectors();
		// Entry original amounts are aliased to the debitfor and creditfor columns.
		res.addAll(Arrays.asList("entries.currency currency",
				"entries.debitori debitfor", "entries.creditori creditfor"));
		return res;
	}

	@Override
	protected void fillVoucherRow(Row sourceRow, SubLedgerRow row) {
		super.fillVoucherRow(sourceRow, row);
		RowMeta meta = row.getRowMeta();
		// endfor is not set on voucher rows.
		row.setValue(meta.getFieldIndex("currency"), sourceRow.getLong("currency"));
		row.setValue(meta.getFieldIndex("debitfor"), amount(sourceRow, "debitfor"));
		row.setValue(meta.getFieldIndex("creditfor"), amount(sourceRow, "creditfor"));
	}

	@Override
	public Set<String> getBeginBalSelectors() {
		Set<String> res = super.getBeginBalSelectors();
		// The begin balance in original currency is aliased as endfor, the end amount of the begin
		// row.
		res.addAll(Arrays.asList("currency", "beginfor endfor"));
		return res;
	}

	@Override
	protected void fillBeginBalanceRow(Row sourceRow, SubLedgerRow row) {
		super.fillBeginBalanceRow(sourceRow, row);
		RowMeta meta = row.getRowMeta();
		row.setValue(meta.getFieldIndex("currency"), sourceRow.getLong("currency"));
		BigDecimal end;
		// begin rows built from opening vouchers carry the entry amounts
		if (((AbstractRow) sourceRow).getRowMeta().getFieldIndex("voucherid", false) != -1) {
			end = amount(sourceRow, "debitfor").subtract(amount(sourceRow, "creditfor"));
		} else {
			end = amount(sourceRow, "endfor");
		}
		row.setValue(meta.getFieldIndex("endfor"), end);
	}

	@Override
	public Set<String> getYearBalSelectors() {
		Set<String> res = super.getYearBalSelectors();
		// The start period's amounts and the year totals are both needed for the subtraction
		// below.
		res.addAll(Arrays.asList("currency", "debitfor", "creditfor", "yeardebitfor", "yearcreditfor"));
		return res;
	}

	@Override
	protected void fillYearBalanceRow(Row sourceRow, SubLedgerRow row) {
		super.fillYearBalanceRow(sourceRow, row);
		RowMeta meta = row.getRowMeta();
		row.setValue(meta.getFieldIndex("currency"), sourceRow.getLong("currency"));
		// For example, a year debit of 900 with 100 in the start period gives 800 debited before
		// it.
		row.setValue(meta.getFieldIndex("debitfor"), amount(sourceRow, "yeardebitfor")
				.subtract(amount(sourceRow, "debitfor")));
		row.setValue(meta.getFieldIndex("creditfor"), amount(sourceRow, "yearcreditfor")
				.subtract(amount(sourceRow, "creditfor")));
	}

	/**
	 * Null amounts become zero, so the subtractions never fail on missing values.
	 */
	private static BigDecimal amount(Row row, String field) {
		BigDecimal v = row.getBigDecimal(field);
		return v == null ? BigDecimal.ZERO : v;
	}

	@Override
	public boolean enable(FilterInfo filterInfo) {
		// The result comes from the current context's state chart, not from the manager's own
		// context field.
		return SubLedgerQueryContext.getCurrent().getStateChart().queryForeignCurrency();
	}
}
