/*
 * Adds report-currency columns to the sub-ledger export. The column manager stamps the report
 * currency id from the filter onto opening-balance, year-balance and voucher rows. The nested
 * worker converts each row's local end, debit and credit amounts into report-currency amounts. The
 * worker's isEnable must run before consumeGoods, because it loads the report currency's precision
 * and the column positions only when report currency is shown.
 */
package kd.fi.gl.report.subledger.export.cms;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.entity.report.FilterInfo;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;
import kd.fi.gl.report.subledger.export.worker.SubLedgerSummaryWorker;

public class ReportCurrencyColumn extends SubLedgerColumnManager {

	/**
	 * The report currency id is read once from the filter when the manager is built. The inherited
	 * context field is already set at this point, because superclass field initialisers run before
	 * this one.
	 */
	private final Long currencyRpt = context.getFilterInfo().getLong("currencyrpt");

	@Override
	public List<Field> getFields() {
		List<Field> res = new LinkedList<>();
		res.add(new Field("endrpt", DataType.BigDecimalType));
		res.add(new Field("creditrpt", DataType.BigDecimalType));
		res.add(new Field("debitrpt", DataType.BigDecimalType));
		res.add(new Field("currencyrptid", DataType.LongType));
		return res;
	}

	@Override
	protected void fillBeginBalanceRow(Row sourceRow, SubLedgerRow newRowToFill) {
		super.fillBeginBalanceRow(sourceRow, newRowToFill);
		newRowToFill.setValue(context.getRowMeta().getFieldIndex("currencyrptid"), currencyRpt);
	}

	@Override
	protected void fillYearBalanceRow(Row sourceRow, SubLedgerRow newRowToFill){
		super.fillYearBalanceRow(sourceRow, newRowToFill);
		newRowToFill.setValue(context.getRowMeta().getFieldIndex("currencyrptid"), currencyRpt);
	}

	@Override
	protected void fillVoucherRow(Row sourceRow, SubLedgerRow newRowToFill) {
		super.fillVoucherRow(sourceRow, newRowToFill);
		newRowToFill.setValue(context.getRowMeta().getFieldIndex("currencyrptid"), currencyRpt);
	}

	@Override
	public void addDimensionFields(List<String> theirs) {
	}

	@Override
	public boolean enable(FilterInfo filterInfo) {
		// Returns the report-currency flag. The assertion checks foreign-currency querying only
		// when assertions are enabled.
		assert SubLedgerQueryContext.getCurrent().getStateChart().queryForeignCurrency();
		return SubLedgerQueryContext.getCurrent().getStateChart().showReportCurrency();
	}

	public static final class ReportAmountWorker extends SubLedgerSummaryWorker {

		private int creditRptIndex;
		private int debitRptIndex;
		private int endRptIndex;
		/**
		 * Stays -1 until isEnable loads the report currency's amount precision.
		 */
		private int rptCurrencyScale = -1;

		@Override
		public void consumeGoods(SubLedgerRow current, SubLedgerRow nextDetailRow) {
			// The exchange rate is looked up by the row's base currency. Its rate type supplies
			// the calculator, which applies the rate to each local amount at the report currency's
			// precision.
			ExchangeRate rate = context.rateCache.getUnchecked(nextDetailRow.getLong("basecurrency"));
			IRateCalculator rateCalculator = rate.getRateType().getRateCalculator();
			BigDecimal endRpt = rateCalculator.calLocAmount(rate.getValue(), nextDetailRow.getBigDecimal(endLocalIndex),
					rptCurrencyScale);
			BigDecimal debitRpt = rateCalculator.calLocAmount(rate.getValue(),
					nextDetailRow.getBigDecimal(debitLocalIndex), rptCurrencyScale);
			BigDecimal creditRpt = rateCalculator.calLocAmount(rate.getValue(),
					nextDetailRow.getBigDecimal(creditLocalIndex), rptCurrencyScale);
			nextDetailRow.setValue(endRptIndex, endRpt);
			nextDetailRow.setValue(debitRptIndex, debitRpt);
			nextDetailRow.setValue(creditRptIndex, creditRpt);
		}

		@Override
		public boolean isEnable() {
			boolean isEnabled = context.getStateChart().showReportCurrency();
			if (isEnabled) {
				// The precision and the three column positions are loaded only when report
				// currency is shown, which is the case in which consumeGoods will use them.
				rptCurrencyScale = context.getCurrencyFromCache(context.getFilterInfo().getLong("currencyrpt")).getInt("amtprecision");
				creditRptIndex = rowMeta.getFieldIndex("creditrpt");
				debitRptIndex = rowMeta.getFieldIndex("debitrpt");
				endRptIndex = rowMeta.getFieldIndex("endrpt");
			}
			return isEnabled;
		}

		@Override
		public boolean needConsumeNext(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
			return true;
		}

		@Override
		public SubLedgerRow createNextProduct(SubLedgerRow preSumProduct, SubLedgerRow nextGoods) {
			return null;
		}

	}
}
