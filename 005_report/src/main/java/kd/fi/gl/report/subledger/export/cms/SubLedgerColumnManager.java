/*
 * Base class for the export column managers. It returns empty mutable selector sets for subclasses
 * to extend. fillRow routes each source row by its rowtype to the opening-balance, voucher or
 * year-balance fill, and the default fills do nothing.
 */
package kd.fi.gl.report.subledger.export.cms;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.Row;
import kd.fi.gl.report.subledger.export.IColumnManager;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;

/**
 * 明细账列管理基类，按行类型分派填充期初、凭证、年度余额行
 */
public abstract class SubLedgerColumnManager implements IColumnManager<Row, SubLedgerRow> {

	/**
	 * Captured from the current query context when the manager is created. Subclasses read the
	 * filter info and row meta through it.
	 */
	protected SubLedgerQueryContext context = SubLedgerQueryContext.getCurrent();

	public Set<String> getVoucherSelectors() {
		Set<String> res = new HashSet<>();
		return res;
	}

	protected void fillVoucherRow(Row sourceRow, SubLedgerRow newRowToFill) {

	}

	public Set<String> getBeginBalSelectors() {
		Set<String> res = new HashSet<>();
		return res;
	}

	protected void fillBeginBalanceRow(Row sourceRow, SubLedgerRow newRowToFill) {

	}

	public Set<String> getYearBalSelectors() {
		Set<String> res = new HashSet<>();
		return res;
	}

	protected void fillYearBalanceRow(Row sourceRow, SubLedgerRow newRowToFill) {

	}

	@Override
	public void fillRow(Row sourceRow, SubLedgerRow newRowToFill) {
		// Row types other than '1', '2' and '5' are left unfilled. A null rowtype makes the string
		// switch throw NullPointerException.
		switch (sourceRow.getString("rowtype")) {
		case "1":
			fillBeginBalanceRow(sourceRow, newRowToFill);
			break;
		case "2":
			fillVoucherRow(sourceRow, newRowToFill);
			break;
		case "5":
			fillYearBalanceRow(sourceRow, newRowToFill);
			break;
		}
	}

}
