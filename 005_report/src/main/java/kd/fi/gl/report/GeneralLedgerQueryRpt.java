/*
 * Builds a general-ledger report of begin-balance, period-total and year-to-date rows for each
 * account and period in the chosen range. query drives the flow: init stores qParam and picks the
 * begin-row label, which the later helpers read, so it must run first. The main and start-period
 * balance sets are merged, and balances are rolled forward from row to row. Each set is then
 * reshaped into the same column layout, unioned, sorted and cleaned. getColumns reads the qParam
 * left by the last query call.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.util.GLUtil;

public class GeneralLedgerQueryRpt extends AbstractReportListDataPlugin {
	/**
	 * Label written into the description column of begin rows; init may replace it. gainCleanedSet
	 * and gainExcludeZeroBalance compare description to it, so it must equal what addDescription
	 * wrote.
	 */
	private String BEGIN_BALANCE = ResManager.loadKDString("期初余额", "GeneralLedgerQueryRpt_0", "fi-gl-report", new Object[0]);
	private QueryParamRpt qParam;

	private static String getPeriodAmount() {
		return ResManager.loadKDString("本期合计", "GeneralLedgerQueryRpt_1", "fi-gl-report",
				new Object[0]);
	}

	private static String getYearAmount() {
		return ResManager.loadKDString("本年累计", "GeneralLedgerQueryRpt_2", "fi-gl-report",
				new Object[0]);
	}

	private void init(ReportQueryParam param) {
		FilterInfo filterInfo = param.getFilter();
		this.qParam = new QueryParamRpt(filterInfo);
		
		// The pattern matches when the start period's decimal string ends in "001" and then one
		// digit, for example an id ending "0010". In that case begin rows get the other label.
		String yearFirstPeriod = String.valueOf(qParam.getStartPeriod());
		boolean isFirstPeriod = yearFirstPeriod.matches(".*001\\d");
		if (isFirstPeriod) {
			BEGIN_BALANCE = ResManager.loadKDString("年初余额", "GeneralLedgerQueryRpt_3", "fi-gl-report",
					new Object[0]);
		}
	}


	public DataSet query(ReportQueryParam param, Object customParam) {
		init(param);
		DataSet mainSet = queryBalanceMainSet();
		// Each consumer gets a copy() so that mainSet can still be read by the following step.
		DataSet beginSet = queryBalanceBeginSet(mainSet.copy());
		mainSet = getModifiedSet(beginSet.copy(), mainSet.copy());

		// When leaf accounts are not requested, deeper accounts are cut from both sets, e.g. level
		// 3 rows are dropped when accountLevel is 2.
		if (!qParam.isShowLeafAccount()) {
			mainSet = mainSet.filter("level <= " + qParam.getAccountLevel());
			beginSet = beginSet.filter("level <= " + qParam.getAccountLevel());
		}

		// The same main set feeds two projections: period rows take debit/credit, and year rows
		// take the yeardebit/yearcredit columns renamed to debit/credit.
		DataSet beginBalanceSet = getLedgerSet(beginSet.copy(), "beginbalance");
		DataSet periodBalanceSet = getLedgerSet(mainSet.copy(), "periodbalance");
		DataSet yearBalanceSet = getLedgerSet(mainSet.copy(), "yearbalance");


		// orderStr is '1' for begin, '2' for period and '3' for year rows, so within one account
		// and period they appear in that order.
		DataSet dSet = periodBalanceSet.union(yearBalanceSet).union(beginBalanceSet).orderBy(new String[] { "number", "period", "orderStr" });
		if (qParam.isAllCurrency()) {
			dSet = dSet.orderBy(new String[] { "number", "currencyid", "period", "orderStr" });
		}
		// Must follow the sort, because gainCleanedSet compares each row with the row before it.
		dSet = gainCleanedSet(dSet);
		dSet = dSet.addField(qParam.getCurLocal()+"","currencylocalid");

		return dSet;
	}

	/**
	 * Replaces the main set's start-period rows with beginSet and sorts by account, optional
	 * currency and unit, then period. Each row is then rewritten from the previous row of the same
	 * group: begin takes the previous end, end is the previous value plus debit minus credit, and
	 * year columns accumulate while the period stays in the same year bucket.
	 */
	private DataSet getModifiedSet(DataSet beginSet, DataSet mainSet) {
		List<String> groupBy = new ArrayList<>();
		groupBy.add("account");
		if (qParam.isAllCurrency()) {
			groupBy.add("currencyid");
		}
		if (qParam.isShowQty()) {
			groupBy.add("measureunit");
		}
		groupBy.add("period");

		// The start period is dropped here because beginSet supplies those rows.
		mainSet = mainSet.filter("period != " + qParam.getStartPeriod());
		List<String> mainFields = GLUtil.getDataSetCols(mainSet);
		// beginSet is projected onto mainSet's column list so that both sides of the union have
		// the same shape.
		mainSet = mainSet.union(beginSet.select(mainFields.toArray(new String[0]))).orderBy(groupBy.toArray(new String[0]));

		groupBy.remove("period");
		List<String> selList = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		for (String group : groupBy) {
			sb.append("PreRowValue(").append(group).append(") = ").append(group).append(" and ");
		}
		String check = sb.toString();
		// yearCheck also requires the previous row's period to give the same quotient by
		// YEAR_PERIOD_L as this row's. When the quotient changes, year totals restart from the
		// row's own value.
		String yearCheck = check + "PreRowValue(period) / " + GLUtil.YEAR_PERIOD_L + " = period / " + GLUtil.YEAR_PERIOD_L;
		// Strips the trailing " and " (five characters), leaving only the group test.
		check = check.substring(0, check.length() - 5);
		Field[] fields = mainSet.getRowMeta().getFields();
		for (Field field : fields) {
			String name = field.getName().toLowerCase();
			if (name.startsWith("begin")) {
				// Within a group, beginlocal takes the previous row's endlocal, and the same holds
				// for the for and qty columns.
				selList.add("case when " + check + " then PreRowValue(" + name.replace("begin", "end") + ") else " + name + " end as " + name);
			} else if (name.startsWith("end")) {
				// Example: previous endlocal 100, debitlocal 30, creditlocal 10 gives endlocal
				// 120. The first row of each group keeps its own value.
				selList.add("case when " + check + " then PreRowValue() + " + name.replace("end", "debit") + " - "
						+ name.replace("end", "credit") + " else " + name + " end as " + name);
			} else if (name.startsWith("year")) {
                // The replace maps yeardebitlocal to debitlocal, so the period's own amount is
                // added to the running year total.
                selList.add("case when " + yearCheck + " then PreRowValue() + " + name.replace("year", "") + " else " + name + " end as " + name);
			}  else {
				selList.add(name);
			}
		}
		return mainSet.select(selList.toArray(new String[0])).orderBy(new String[] { "number" });
	}

	/**
	 * Keeps every row of any account number that has at least one non-begin row with a nonzero
	 * debit or credit amount.
	 */
	private DataSet gainExcludeZeroBalance(DataSet dSet) {
		List<String> list = new ArrayList<>();
		DataSet ds = dSet.copy();
		final String filter1 = "description != '" + BEGIN_BALANCE + "'";
		final String filter2 = "debitfor != 0.0 or debitlocal != 0.0 or creditfor != 0.0 or creditlocal != 0.0";
		ds = ds.filter(filter1).filter(filter2);
		for (Row row : ds) {
			list.add("'" + row.getString("number") + "'");
		}
		// A single empty literal keeps the IN list from being empty.
		if (list.isEmpty()) {
			list.add("''");
		}
		String filter3 = "number in " + list;
		// List.toString gives brackets, so ['1001', '1002'] becomes ('1001', '1002') for the
		// filter syntax.
		filter3 = filter3.replace('[', '(').replace(']', ')');
		dSet = dSet.filter(filter3);
		return dSet;
	}

	/**
	 * Same as gainExcludeZeroBalance, but only the period-total rows decide which account numbers
	 * stay.
	 */
	private DataSet gainExcludeZeroAmount(DataSet dSet) {
		List<String> list = new ArrayList<>();
		DataSet ds = dSet.copy();
		final String filter1 = "description = '" + getPeriodAmount() + "'";
		final String filter2 = "debitfor != 0.0 or debitlocal != 0.0 or creditfor != 0.0 or creditlocal != 0.0";
		ds = ds.filter(filter1).filter(filter2);
		for (Row row : ds) {
			list.add("'" + row.getString("number") + "'");
		}
		if (list.isEmpty()) {
			list.add("''");
		}
		String filter3 = "number in " + list;
		filter3 = filter3.replace('[', '(').replace(']', ')');
		dSet = dSet.filter(filter3);
		return dSet;
	}

	private DataSet gainCleanedSet(DataSet dSet) {
		// Number and name are blanked when the previous row has the same account, so only the
		// first row of each account shows them. Debit and credit amounts on begin rows are forced
		// to zero.
		String[] sel2 = new String[] { "account", "case when PreRowValue(account) = account then '' else number end as number", "case when PreRowValue(account) = account then '' else name end as name", "dc", "period",
				"description", "currencyid", "currencyname", "case when description = '" + BEGIN_BALANCE + "' then 0.0 else debitfor end as debitfor",
				"case when description = '" + BEGIN_BALANCE + "' then 0.0 else debitlocal end as debitlocal",
				"case when description = '" + BEGIN_BALANCE + "' then 0.0 else debitqty end as debitqty",
				"case when description = '" + BEGIN_BALANCE + "' then 0.0 else creditfor end as creditfor",
				"case when description = '" + BEGIN_BALANCE + "' then 0.0 else creditlocal end as creditlocal",
				"case when description = '" + BEGIN_BALANCE + "' then 0.0 else creditqty end as creditqty", "endfor", "endlocal", "endqty", 
				"direction", "orderstr" };

		if (qParam.isShowQty()) {
			sel2 = (String[]) ArrayUtils.addAll(sel2, new String[] { "measureunit", "measureunitname" });
		}

		return dSet.select(sel2);
	}

	/**
	 * Always starts from the account and periodbalance columns, whatever the flag. This works
	 * because getLedgerSet has already renamed the year and begin columns to those names.
	 */
	private DataSet addDescription(DataSet ds, String flag) {
		String[] sel1 = (String[]) ArrayUtils.addAll(getSel("account"), getSel("periodbalance"));
		List<String> selList = new ArrayList<>(Arrays.asList(sel1));
		switch (flag) {
			case "periodbalance":
				selList.add("'" + getPeriodAmount() + "' description");
				// Three localized templates are joined into one case expression. A zero or null
				// endlocal gives the first label, dc '1' gives the second, and any other value
				// gives the third.
				selList.add(String.format(ResManager.loadKDString("%s平", "GeneralLedgerQueryRpt_4", "fi-gl-report", new Object[0]), "case when endlocal = 0.0 or endlocal = null then '") +
						String.format(ResManager.loadKDString("%1$s借%2$s", "GeneralLedgerQueryRpt_5", "fi-gl-report", new Object[0]), "' when dc = '1' then '", "' else '")
						+ String.format(ResManager.loadKDString("贷%s", "GeneralLedgerQueryRpt_6", "fi-gl-report", new Object[0]), "' end as direction"));
				selList.add("'2' orderStr");
				break;
			case "yearbalance":
				selList.add("'" + getYearAmount() + "' description");
				selList.add(String.format(ResManager.loadKDString("%s平", "GeneralLedgerQueryRpt_4", "fi-gl-report", new Object[0]), "case when endlocal = 0.0 or endlocal = null then '") +
						String.format(ResManager.loadKDString("%1$s借%2$s", "GeneralLedgerQueryRpt_5", "fi-gl-report", new Object[0]), "' when dc = '1' then '", "' else '")
						+ String.format(ResManager.loadKDString("贷%s", "GeneralLedgerQueryRpt_6", "fi-gl-report", new Object[0]), "' end as direction"));
				selList.add("'3' orderStr");
				break;
			case "beginbalance":
				selList.add("'" + this.BEGIN_BALANCE + "' description");
				selList.add(String.format(ResManager.loadKDString("%s平", "GeneralLedgerQueryRpt_4", "fi-gl-report", new Object[0]), "case when endlocal = 0.0 or endlocal = null then '") +
						String.format(ResManager.loadKDString("%1$s借%2$s", "GeneralLedgerQueryRpt_5", "fi-gl-report", new Object[0]), "' when dc = '1' then '", "' else '")
						+ String.format(ResManager.loadKDString("贷%s", "GeneralLedgerQueryRpt_6", "fi-gl-report", new Object[0]), "' end as direction"));
				selList.add("'1' orderStr");
				break;
		}
		// The plain end columns are removed and added back with a sign. They stay as they are when
		// dc is '1' and are negated otherwise, so endlocal 50 becomes -50.
		selList.remove("endfor");
		selList.remove("endlocal");
		selList.remove("endqty");
		selList.add("case when dc = '1' then endfor else" + " -1.0*endfor end as endfor");
		selList.add("case when dc = '1' then endlocal else" + " -1.0*endlocal end as endlocal");
		selList.add("case when dc = '1' then endqty else" + " -1.0*endqty end as endqty");
		if (qParam.isShowQty()) {
			selList.add("measureunit");
			selList.add("measureunitname");
		}
		return ds.select((String[]) selList.toArray(new String[0]));
	}

	/**
	 * The getSel projection aligns all three row kinds to the same column names before
	 * addDescription adds the description, direction and orderStr columns.
	 */
	private DataSet getLedgerSet(DataSet ds, String flag) {
		String[] sel1 = (String[]) ArrayUtils.addAll(getSel("account"), getSel(flag));
		if (qParam.isShowQty()) {
			sel1 = (String[]) ArrayUtils.addAll(sel1, new String[] { "measureunit", "measureunitname" });
		}
		ds = ds.select(sel1);
		return addDescription(ds, flag);
	}

	private Date getEndDate() {
		DynamicObject period = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(qParam.getEndPeriod()), "bd_period");
		return period.getDate("enddate");
	}

	private DataSet queryBalanceMainSet() {
		String selectFields = getBalanceSelector();
		selectFields += ",period";
		QueryParam param = getGLQueryParam();
		param.setSubstractPL(qParam.isSubstractPL());
		// Only the first organization in getOrgs is queried; the period column returns one row per
		// period in the range.
		DataSet amountBegin = BalanceQueryExecutor.getInstance().getBalance(selectFields, new Long[] { (Long) qParam.getOrgs().get(0) }, qParam.getBookType(), qParam.getAccountTable(), qParam.getStartPeriod(),
				qParam.getEndPeriod(), param);
		// With synCurrency no currency columns were selected, so a constant id of 0 and a null
		// name keep the shape that later groupings expect.
		if (qParam.isSynCurrency()) {
			amountBegin = amountBegin.addField("0L", "currencyid").addField("null", "currencyname");
		}
		return amountBegin;
	}

	/**
	 * Returns start-period balances, plus zero rows dated at the start period for accounts whose
	 * earliest row in mainSet is later. This way every account in the report gets a begin row.
	 */
	private DataSet queryBalanceBeginSet(DataSet mainSet) {
		String selectFields = getBalanceSelector();

		QueryParam param = getGLQueryParam();
		param.setSubstractPL(qParam.isSubstractPL());
		param.setAccountVersionPeriodId(qParam.getEndPeriod());
		DataSet amountBegin = BalanceQueryExecutor.getInstance().getBalance(selectFields, new Long[] { (Long) qParam.getOrgs().get(0) }, qParam.getBookType(), qParam.getAccountTable(), qParam.getStartPeriod(),
				qParam.getStartPeriod(), param);

		amountBegin = amountBegin.addField(""+qParam.getStartPeriod()+"L", "period");
		if (qParam.isSynCurrency()) {
			amountBegin = amountBegin.addField("0L", "currencyid").addField("null", "currencyname");
		}

		// Keeps each account group's earliest period. The next filter drops the groups already
		// present at the start period.
		GroupbyDataSet grpDataSet = mainSet.groupBy(getGroupBy().toArray(new String[0])).min("period");
		for (String sum : getSumValue().split(",")) {
			grpDataSet.sum(sum);
		}
		mainSet = grpDataSet.finish();
		mainSet = mainSet.filter("period != " + qParam.getStartPeriod());
		// The remaining accounts get zero amounts and the start period, e.g. an account first
		// posted in period 3 becomes an all-zero start-period row.
		mainSet = clearData(mainSet);

		List<String> sel = new ArrayList<>(20);
		for (Field field : amountBegin.getRowMeta().getFields()) {
			sel.add(field.getName());
		}
		mainSet = mainSet.select(sel.toArray(new String[0])).union(amountBegin);

		List<String> groupBy = getGroupBy();
		groupBy.add("period");
		// Regrouping by the keys and period merges the zero rows with amountBegin rows, summing
		// the amounts.
		GroupbyDataSet grpDataSet1 = mainSet.groupBy(groupBy.toArray(new String[0]));
		for (String sum : getSumValue().split(",")) {
			grpDataSet1.sum(sum);
		}
		mainSet = grpDataSet1.finish();
		return mainSet.select(sel.toArray(new String[0]));
	}

	/**
	 * Must list the same amount columns that getBalanceSelector requests, because every entry is
	 * summed by name.
	 */
	private String getSumValue() {
		return "beginfor,beginlocal,beginqty,debitfor,debitlocal,debitqty,creditfor,creditlocal,creditqty,endfor,endlocal,endqty,yeardebitfor,yeardebitlocal,yeardebitqty,yearcreditfor,yearcreditlocal,yearcreditqty";
	}

	private DataSet clearData(DataSet mainSet) {
		List<String> sel = new ArrayList<>();
		Field[] fields = mainSet.getRowMeta().getFields();
		for (Field field : fields) {
			String name = field.getName();
			if (name.startsWith("begin") || name.startsWith("end") || name.startsWith("debit") || name.startsWith("credit") || name.startsWith("year")) {
				sel.add("0L " + name);
			} else if (name.equals("period")) {
				sel.add(qParam.getStartPeriod() + " period");
			} else {
				sel.add(name);
			}
		}
		return mainSet.select(sel.toArray(new String[0]));
	}

	/**
	 * Currency is always a key, because the currency columns exist in both currency modes.
	 */
	private List<String> getGroupBy() {
		List<String> groupBy = new ArrayList<>();
		groupBy.add("account");
		groupBy.add("name");
		groupBy.add("number");
		groupBy.add("dc");
		groupBy.add("level");
		groupBy.add("currencyid");
		groupBy.add("currencyname");
		if (qParam.isShowQty()) {
			groupBy.add("measureunit");
			groupBy.add("measureunitname");
		}
		return groupBy;
	}

	private String getBalanceSelector() {
		String accountNameField = qParam.isShowAccountFullName() ? "fullname" : "name";
		String selectFields = String.format(
				"account,account.%s name,account.number number,account.dc dc,account.level level,beginfor,beginlocal,beginqty,debitfor,debitlocal,debitqty,creditfor,creditlocal,creditqty,endfor,endlocal,endqty,yeardebitfor,yeardebitlocal,yeardebitqty,yearcreditfor,yearcreditlocal,yearcreditqty",
				new Object[] { accountNameField });

		if (!qParam.isSynCurrency()){
			selectFields += ",currency currencyid,currency.name currencyname";
		}
		if (qParam.isShowQty()) {
			selectFields += ",measureunit,measureunit.name measureunitname";
		}
		return selectFields;
	}

	private QueryParam getGLQueryParam() {
		QueryParam param = new QueryParam();
		// A currency filter is set only in single-currency mode; synCurrency and all-currency
		// queries pass no currency ids.
		if ((!qParam.isSynCurrency()) && (!qParam.isAllCurrency())) {
			param.setCurrencyIds(new Long[] { qParam.getCurrency() });
		}
		if (qParam.getAccountList() != null) {
			param.setAccountFilter(new QFilter("id", "in", qParam.getAccountList()));
		}
		param.setZeroAmtNoDisplay(qParam.isNoZeroAmount());
		param.setZeroBalNoDisplay(qParam.isNoZeroBalance());
		param.setOnlyLeafAcctBal(qParam.isShowLeafAccount());
		return param;
	}

	/**
	 * Shared column arrays returned by getSel. Callers combine them into new arrays or lists
	 * rather than changing them.
	 */
	private static String[] accSel;
	private static String[] periodBalSel;
	private static String[] yearBalSel;
	private static String[] beginBalSel;

	static {
		accSel = new String[] { "number", "dc", "name" };
		periodBalSel = new String[] { "period", "account", "currencyid", "currencyname", "debitfor", "debitlocal", "debitqty", "creditfor", "creditlocal", "creditqty", "endfor", "endlocal", "endqty" };
		yearBalSel = new String[] { "period", "account", "currencyid", "currencyname", "yeardebitfor debitfor", "yeardebitlocal debitlocal", "yeardebitqty debitqty", "yearcreditfor creditfor",
				"yearcreditlocal creditlocal", "yearcreditqty creditqty", "endfor", "endlocal", "endqty" };
		// Begin rows move the begin amounts into the end columns, so the opening balance shows
		// where other rows show their closing balance.
		beginBalSel = new String[] { "period", "account", "currencyid", "currencyname", "debitfor", "debitlocal", "debitqty", "creditfor", "creditlocal", "creditqty", "beginfor endfor", "beginlocal endlocal",
				"beginqty endqty" };
	}

	private String[] getSel(String flag) {
		switch (flag) {
			case "account":
				return accSel;
			case "periodbalance":
				return periodBalSel;
			case "yearbalance":
				return yearBalSel;
			case "beginbalance":
				return beginBalSel;
		}
		// Any other flag yields null.
		return null;
	}

	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		GeneralLedgerHelperRpt.addColumns(columns, qParam);
		return columns;
	}
}
