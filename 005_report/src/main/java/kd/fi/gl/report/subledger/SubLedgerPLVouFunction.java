package kd.fi.gl.report.subledger;

import kd.bos.algo.Row;
import kd.fi.gl.report.common.ICollector;

/**
 * Turns a profit and loss transfer voucher entry before the start period into a row that the
 * collector takes out of the opening, period and year rows.
 */
public class SubLedgerPLVouFunction extends SubLedgerVouFunction {

	public SubLedgerPLVouFunction(SubLedgerPLVouSelector selector) {
		super(selector.getReportQuery(), selector.getQueryFields());
	}

	@Override
	public void output(Row row, ICollector collector) {
		((SubLedgerCollector) collector).collectPLVoucher(getData(row));
	}
}
