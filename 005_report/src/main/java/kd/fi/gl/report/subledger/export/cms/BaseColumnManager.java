/*
 * Supplies the columns that every export row has and the select items that feed them from three
 * sources: voucher entries, begin balances and year balances, each added to the set the superclass
 * returns. It registers org and accountnumber as dimensions. fillRow fills the columns shared by
 * all row types from the account, org and voucher-type caches of the context, then defers to the
 * superclass fillRow. The three protected fill methods override the steps for each row type.
 * enable always returns true, so this manager is used for every query.
 */
package kd.fi.gl.report.subledger.export.cms;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.report.subledger.export.SubLedgerRow;

/**
 * Columns every sub-ledger export row has: org and level account number (the leading dimensions),
 * account name, local currency, period, voucher fields, description, direction and local amounts.
 */
public class BaseColumnManager extends SubLedgerColumnManager {

	/**
	 * Base currency id per org, looked up from the org's account book once per instance; an org
	 * with no book maps to 0.
	 */
	private final Map<Long, Long> orgBaseCurrency = new HashMap<>(4);

	@Override
	public List<Field> getFields() {
		List<Field> res = new LinkedList<>();
		for (String f : new String[] {"org", "accountmasterid", "basecurrency", "period", "voucherid", "fentryid"}) {
			res.add(new Field(f, DataType.LongType));
		}
		for (String f : new String[] {"orgname", "accountnumber", "accountname", "vouchertype", "voucherno", "desc", "dc"}) {
			res.add(new Field(f, DataType.StringType));
		}
		res.add(new Field("bookeddate", DataType.DateType));
		res.add(new Field("bizdate", DataType.DateType));
		// endlocal is set only for begin balance rows here; voucher and year rows leave it unset.
		for (String f : new String[] {"debitlocal", "creditlocal", "endlocal"}) {
			res.add(new Field(f, DataType.BigDecimalType));
		}
		res.add(new Field("detailcount", DataType.IntegerType));
		return res;
	}

	@Override
	public void addDimensionFields(List<String> theirs) {
		theirs.add("org");
		theirs.add("accountnumber");
	}

	@Override
	public Set<String> getVoucherSelectors() {
		Set<String> res = super.getVoucherSelectors();
		// The alias after the space is the column name, so "billno voucherno" fills the voucherno
		// column.
		res.addAll(Arrays.asList("org", "period", "bookeddate", "bizdate", "vouchertype", "billno voucherno", "id voucherid",
				"entries.id fentryid", "entries.account.masterid accountmasterid", "entries.account.number accountnumber",
				"entries.edescription desc", "entries.entrydc dc", "entries.debitlocal debitlocal",
				"entries.creditlocal creditlocal"));
		return res;
	}

	@Override
	public Set<String> getBeginBalSelectors() {
		Set<String> res = super.getBeginBalSelectors();
		// The begin balance is aliased as endlocal, so a begin row's end amount is the balance at
		// the start.
		res.addAll(Arrays.asList("org", "account.masterid accountmasterid", "beginlocal endlocal"));
		return res;
	}

	@Override
	public Set<String> getYearBalSelectors() {
		Set<String> res = super.getYearBalSelectors();
		// Both the start period's own amounts and the year-to-date totals are read, because
		// fillYearBalanceRow subtracts one from the other.
		res.addAll(Arrays.asList("org", "account.masterid accountmasterid", "debitlocal", "creditlocal",
				"yeardebitlocal", "yearcreditlocal"));
		return res;
	}

	/**
	 * Org, account on the filter's level, local currency and period are filled for every row type.
	 */
	@Override
	public void fillRow(Row sourceRow, SubLedgerRow row) {
		RowMeta meta = row.getRowMeta();
		Long org = sourceRow.getLong("org");
		Long mid = sourceRow.getLong("accountmasterid");
		row.setValue(meta.getFieldIndex("org"), org);
		// An org missing from the name cache gets an empty name rather than null.
		row.setValue(meta.getFieldIndex("orgname"), context.getOrgNameCache().getOrDefault(org, ""));
		// the number is read first: it loads the account cache the level master id needs
		String number = context.getAccountNumberFromCache(org, mid);
		// The name column shows number and name joined by a space, for example "1001 Cash".
		row.setValue(meta.getFieldIndex("accountname"), number + " " + context.getAccountNameFromCache(org, mid));
		// The tuple's item2 replaces the source's master id in accountmasterid.
		row.setValue(meta.getFieldIndex("accountmasterid"), context.getAcctIdAndMidOnLevel(org, mid).item2);
		row.setValue(meta.getFieldIndex("accountnumber"), sourceRow.get("accountnumber"));
		// computeIfAbsent runs the account book lookup only on an org's first row.
		row.setValue(meta.getFieldIndex("basecurrency"), orgBaseCurrency.computeIfAbsent(org, k -> {
			AccountBookInfo book = AccSysUtil.getBookFromAccSys(k, context.getBookType());
			return book == null ? 0L : book.getBaseCurrencyId();
		}));
		row.setValue(meta.getFieldIndex("period"), sourceRow.getLong("period"));
		// The shared columns are set before the superclass fillRow runs, so the per-type steps
		// find them already filled.
		super.fillRow(sourceRow, row);
	}

	@Override
	protected void fillVoucherRow(Row sourceRow, SubLedgerRow row) {
		RowMeta meta = row.getRowMeta();
		for (String f : new String[] {"voucherid", "fentryid"}) {
			row.setValue(meta.getFieldIndex(f), sourceRow.getLong(f));
		}
		for (String f : new String[] {"bookeddate", "bizdate", "voucherno", "desc", "dc"}) {
			row.setValue(meta.getFieldIndex(f), sourceRow.get(f));
		}
		for (String f : new String[] {"debitlocal", "creditlocal"}) {
			// Missing amounts become zero, so later sums never see null.
			row.setValue(meta.getFieldIndex(f), amount(sourceRow, f));
		}
		Long vchType = sourceRow.getLong("vouchertype");
		// An unknown or missing voucher type gives an empty type name.
		DynamicObject type = vchType == null ? null : context.getVchTypeFromCache(vchType);
		row.setValue(meta.getFieldIndex("vouchertype"), type == null ? "" : type.getString("name"));
	}

	@Override
	protected void fillBeginBalanceRow(Row sourceRow, SubLedgerRow row) {
		// a begin row read from a voucher booked before the start date carries its entry amounts
		boolean fromVoucher = ((AbstractRow) sourceRow).getRowMeta().getFieldIndex("voucherid", false) != -1;
		// For a voucher begin row with debit 100 and credit 30, endlocal is 70; a balance begin
		// row copies its endlocal as read.
		row.setValue(row.getRowMeta().getFieldIndex("endlocal"), fromVoucher
				? amount(sourceRow, "debitlocal").subtract(amount(sourceRow, "creditlocal")) : amount(sourceRow, "endlocal"));
	}

	@Override
	protected void fillYearBalanceRow(Row sourceRow, SubLedgerRow row) {
		RowMeta meta = row.getRowMeta();
		// the year amounts before the start period: year to date less the start period's own
		row.setValue(meta.getFieldIndex("debitlocal"), amount(sourceRow, "yeardebitlocal").subtract(amount(sourceRow, "debitlocal")));
		// For example, a year credit of 500 with 80 in the start period gives 420 credited before
		// it.
		row.setValue(meta.getFieldIndex("creditlocal"), amount(sourceRow, "yearcreditlocal").subtract(amount(sourceRow, "creditlocal")));
	}

	/**
	 * Treats a null amount as zero; the other fill methods here use this helper too.
	 */
	static BigDecimal amount(Row row, String field) {
		BigDecimal v = row.getBigDecimal(field);
		return v == null ? BigDecimal.ZERO : v;
	}

	@Override
	public boolean enable(FilterInfo filterInfo) {
		return true;
	}
}
