/*
 * Adds measurement-unit and quantity columns to the sub-ledger export. It declares the extra
 * fields and adds query selectors for the voucher, opening-balance and year-balance sources. It
 * then copies the queried quantities into each output row according to the row's type. enable is
 * expected to run before the other methods: it sets the flag that decides whether measure unit
 * becomes a grouping dimension and whether the balance selectors and fills do anything, and until
 * then the flag is true. Voucher rows get quantities whatever the flag is, and every selector
 * alias must match the name its fill method reads back.
 */
package kd.fi.gl.report.subledger.export.cms;

import java.math.BigDecimal;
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

public class MeasureUnitColumnManager extends SubLedgerColumnManager {

	/**
	 * Set by enable from the query state. While it is true, measure unit is added as a dimension
	 * and the opening- and year-balance selectors and fills take part.
	 */
	private boolean			showMeasureUnitSummary	= true;

	/**
	 * These are the aliases under which the voucher entry's quantity and price are selected.
	 * fillVoucherRow and the begin-balance fill read the values back under these names.
	 */
	private static final String VCH_QTY = "vch_qty";
	private static final String VCH_PRICE   = "vch_price";

	@Override
	public List<Field> getFields() {
		List<Field> res = new LinkedList<>();
		res.add(new Field("measureunit", DataType.LongType));
		res.add(new Field("creditqty", DataType.BigDecimalType));
		res.add(new Field("creditprice", DataType.BigDecimalType));
		res.add(new Field("debitqty", DataType.BigDecimalType));
		res.add(new Field("debitprice", DataType.BigDecimalType));
		res.add(new Field("endqty", DataType.BigDecimalType));
		res.add(new Field("endprice", DataType.BigDecimalType));
		return res;
	}

	@Override
	public void addDimensionFields(List<String> theirs) {
		if (showMeasureUnitSummary) {
			theirs.add("measureunit");
		}
	}

	@Override
	public Set<String> getVoucherSelectors() {
		Set<String> res = super.getVoucherSelectors();
		// Each selector has the form 'path alias', so entries.quantity is selected under the name
		// vch_qty.
		res.add(String.join("", "entries", ".", "measureunit", " ", "measureunit"));
		res.add(String.join("", "entries", ".", "quantity", " ", VCH_QTY));
		res.add(String.join("", "entries", ".", "price", " ", VCH_PRICE));
		return res;
	}

	@Override
	protected void fillVoucherRow(Row sourceRow, SubLedgerRow newRowToFill) {
		super.fillVoucherRow(sourceRow, newRowToFill);
		RowMeta rowMeta = newRowToFill.getRowMeta();
		newRowToFill.setValue(rowMeta.getFieldIndex("measureunit"), sourceRow.getBigDecimal("measureunit"));
		// A dc of '1' puts quantity and price on the debit side and zeroes the credit side. Any
		// other dc value, null included, fills the credit side instead.
		if ("1".equals(newRowToFill.getString("dc"))) {
			newRowToFill.setValue(rowMeta.getFieldIndex("debitqty"), sourceRow.getBigDecimal(VCH_QTY));
			newRowToFill.setValue(rowMeta.getFieldIndex("debitprice"), sourceRow.getBigDecimal(VCH_PRICE));
			newRowToFill.setValue(rowMeta.getFieldIndex("creditqty"), BigDecimal.ZERO);
			newRowToFill.setValue(rowMeta.getFieldIndex("creditprice"), BigDecimal.ZERO);
		} else {
			newRowToFill.setValue(rowMeta.getFieldIndex("debitqty"), BigDecimal.ZERO);
			newRowToFill.setValue(rowMeta.getFieldIndex("debitprice"), BigDecimal.ZERO);
			newRowToFill.setValue(rowMeta.getFieldIndex("creditqty"), sourceRow.getBigDecimal(VCH_QTY));
			newRowToFill.setValue(rowMeta.getFieldIndex("creditprice"), sourceRow.getBigDecimal(VCH_PRICE));
		}
	}

	@Override
	public Set<String> getBeginBalSelectors() {
		Set<String> res = super.getBeginBalSelectors();
		if (showMeasureUnitSummary) {
			res.add(String.join("", "measureunit", " ", "measureunit"));
			// The opening quantity is aliased as endqty, so the begin-balance fill reads it under
			// the same name it writes.
			res.add(String.join("", "beginqty", " ", "endqty"));
		}
		return res;
	}

	@Override
	protected void fillBeginBalanceRow(Row sourceRow, SubLedgerRow newRowToFill) {
		super.fillBeginBalanceRow(sourceRow, newRowToFill);
		RowMeta rowMeta = newRowToFill.getRowMeta();
		if (showMeasureUnitSummary) {
			newRowToFill.setValue(rowMeta.getFieldIndex("measureunit"), sourceRow.getBigDecimal("measureunit"));
			newRowToFill.setValue(rowMeta.getFieldIndex("debitqty"),BigDecimal.ZERO);
			newRowToFill.setValue(rowMeta.getFieldIndex("creditqty"),BigDecimal.ZERO);

			// 来源行带凭证字段时，期末数量按凭证数量乘以借贷方向计算
			BigDecimal endQty;
			// When the source row carries a voucherid column, the quantity comes from the voucher
			// selection instead. The lookup returns -1 when that column is absent.
			if (((AbstractRow) sourceRow).getRowMeta().getFieldIndex("voucherid", false) != -1) {
				String rowDC = newRowToFill.getString(rowMeta.getFieldIndex("dc"));
				String vchDc = sourceRow.getString("dc");
				// The voucher dc string is parsed as a number and multiplies the quantity, so dc
				// '1' with quantity 5 gives 5. A non-numeric dc makes the BigDecimal constructor
				// throw NumberFormatException.
				endQty = sourceRow.getBigDecimal(VCH_QTY).multiply(new BigDecimal(vchDc));
			} else {
				endQty = sourceRow.getBigDecimal("endqty");
			}
			newRowToFill.setValue(rowMeta.getFieldIndex("endqty"), endQty);
		}
	}

	@Override
	public Set<String> getYearBalSelectors() {
		Set<String> res = super.getYearBalSelectors();
		if (showMeasureUnitSummary) {
			res.add(String.join("", "measureunit", " ", "measureunit"));
			// The period and year-to-date quantities are selected under their own names, and the
			// fill subtracts one from the other.
			res.add(String.join("", "creditqty"));
			res.add(String.join("", "yearcreditqty"));
			res.add(String.join("", "debitqty"));
			res.add(String.join("", "yeardebitqty"));
		}
		return res;
	}

	@Override
	protected void fillYearBalanceRow(Row sourceRow, SubLedgerRow newRowToFill){
		super.fillYearBalanceRow(sourceRow, newRowToFill);
		RowMeta rowMeta = newRowToFill.getRowMeta();
		if (showMeasureUnitSummary) {
			newRowToFill.setValue(rowMeta.getFieldIndex("measureunit"), sourceRow.getBigDecimal("measureunit"));
			// The debit quantity becomes the year value minus the selected period value, so
			// yeardebitqty 100 and debitqty 30 give 70. The credit quantity follows the same rule.
			newRowToFill.setValue(rowMeta.getFieldIndex("debitqty"), sourceRow.getBigDecimal("yeardebitqty").subtract(sourceRow.getBigDecimal("debitqty")));
			newRowToFill.setValue(rowMeta.getFieldIndex("creditqty"), sourceRow.getBigDecimal("yearcreditqty").subtract(sourceRow.getBigDecimal("creditqty")));
		}
	}

	@Override
	public boolean enable(FilterInfo filterInfo) {
		// Returns whether quantities are shown at all, and separately stores whether they are
		// summarised by measure unit. So the quantity columns can be present without measure unit
		// being a dimension.
		SubLedgerQueryContext.QueryStateChart stateChart = SubLedgerQueryContext.getCurrent().getStateChart();
		boolean showQty = stateChart.showQty();
		showMeasureUnitSummary = stateChart.showQtySummary();
		return showQty;
	}

}
