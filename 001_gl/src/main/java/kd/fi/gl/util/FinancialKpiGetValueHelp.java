/*
 * Builds flat maps of report amounts keyed by a report item number plus a one-digit column suffix,
 * for balance sheet, income, tax display and cash flow reports, and rewrites formula descriptions
 * into readable item names. Each public getter asks TaxReportFormHelper.collectBal for the rows of
 * values, loads the report's items for the org returned by getParentOrg, and pairs row i with item
 * i. Later periods (previous period, same period last year) are fetched separately and written
 * under higher suffix digits into the same map. Row order from collectBal must match the order in
 * which the items are read, or values land on the wrong keys.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.DebugTrace;

public class FinancialKpiGetValueHelp {

	private final static Log logger = LogFactory.getLog(FinancialKpiGetValueHelp.class);

	/**
	 * These three values are compared against each item's rptunit in dealDesp to choose which
	 * column labels its suffixes get; any other rptunit falls to the six-column labels.
	 */
	private final static String GL_BALANCESHEET = "gl_balancesheet";
	private final static String GL_CASHFLOWSTAT = "gl_cashflowstat";
	private final static String GL_SHOWINCOME = "gl_showincome";

	/**
	 * The aliases "asset" and "seq" are what dealBalance reads and sorts on; renaming an alias
	 * here requires the matching change there.
	 */
	private final static String Default_BalSheet_Asset_Query_Fields = "org.id orgid, assetentryentity.seq seq, accounttable, booktype,  assetentryentity.asset asset, assetentryentity.asset.masterid assetmasterid";
	private final static String Default_BalSheet_Equity_Query_Fields = "org.id orgid, equityentryentity.seq seq, accounttable, booktype,  equityentryentity.equity equity, equityentryentity.equity.masterid equitymasterid";

	/**
	 * Asset and equity rows are collected separately and merged into one map, each row giving
	 * suffix 1 and suffix 2 values, which dealDesp labels as opening and closing balance.
	 */
	public static Map<String, BigDecimal> getBalanceValue(List<Long> orgIds, Set<Long> childOrgSet, Long orgViewId,
			Long bookTypeId, Long accTableId, Long periodTypeId, Long periodId, int amtprecision) {

		Map<String, BigDecimal> map = new HashMap<String, BigDecimal>();
		List<List<BigDecimal>> assetResultList = TaxReportFormHelper.collectBal(orgIds, childOrgSet,
				orgViewId.longValue(), bookTypeId.longValue(), accTableId.longValue(), periodTypeId.longValue(),
				periodId.longValue(), "balancesheet", "assetentryentity", amtprecision, true);
		List<List<BigDecimal>> equityResultList = TaxReportFormHelper.collectBal(orgIds, childOrgSet,
				orgViewId.longValue(), bookTypeId.longValue(), accTableId.longValue(), periodTypeId.longValue(),
				periodId.longValue(), "balancesheet", "equityentryentity", amtprecision, true);

		// Skipping an empty side leaves only the other side's keys in the map, so an empty map
		// means neither side returned rows.
		if (!assetResultList.isEmpty()) {
			map = dealBalance(assetResultList, map, orgIds, accTableId, bookTypeId, "assetentryentity");
		}
		if (!equityResultList.isEmpty()) {
			map = dealBalance(equityResultList, map, orgIds, accTableId, bookTypeId, "equityentryentity");
		}
		return map;
	}

	/**
	 * Items are read sorted by entry seq ascending so that the i-th item lines up with the i-th
	 * result row; the item collection must have at least as many entries as resultList has rows,
	 * otherwise itemList1.get(i) throws.
	 */
	private static Map<String, BigDecimal> dealBalance(List<List<BigDecimal>> resultList,
			Map<String, BigDecimal> map, List<Long> orgIds, Long accTableId, long bookTypeId,
			String entityType) {
		// The item layout is always taken from the single parent org, even when orgIds lists
		// several orgs whose balances were summed.
		Long orgId = TaxReportFormHelper.getParentOrg(orgIds);
		if ("assetentryentity".equals(entityType)) {
			DynamicObjectCollection collection = TaxReportFormHelper.getBalSheetsByEntityType(Collections.singleton(orgId), accTableId,
					new QFilter("booktype", "=", Long.valueOf(bookTypeId)).toArray(),
					Default_BalSheet_Asset_Query_Fields, "assetentryentity.seq asc");
			if (collection.isEmpty()) {
				return map;
			}
			List<String> itemList1 = new ArrayList<String>();
			for (DynamicObject dyn : collection) {
				itemList1.add(dyn.getString("asset"));
			}
			for (int i = 0; i < resultList.size(); i++) {
				// For an item value X, row i column 0 goes to key X+"1" and column 1 to X+"2"; a
				// later row with the same item value overwrites the earlier one.
				map.put(itemList1.get(i) + "1", resultList.get(i).get(0));
				map.put(itemList1.get(i) + "2", resultList.get(i).get(1));
			}
			return map;
		} else {
			DynamicObjectCollection collection = TaxReportFormHelper.getBalSheetsByEntityType(Collections.singleton(orgId), accTableId,
					new QFilter("booktype", "=", Long.valueOf(bookTypeId)).toArray(),
					Default_BalSheet_Equity_Query_Fields, "equityentryentity.seq asc");
			if (collection.isEmpty()) {
				return map;
			}
			List<String> itemList1 = new ArrayList<String>();
			for (DynamicObject dyn : collection) {
				itemList1.add(dyn.getString("equity"));
			}
			for (int i = 0; i < resultList.size(); i++) {
				map.put(itemList1.get(i) + "1", resultList.get(i).get(0));
				map.put(itemList1.get(i) + "2", resultList.get(i).get(1));
			}
			return map;
		}
	}

	/**
	 * Suffixes 1 and 2 hold the current period's two columns; when isNeedPreYear is set, suffixes
	 * 3 and 4 hold the same period of the previous year. The previous-year query only runs when
	 * the current period returned rows.
	 */
	public static Map<String, BigDecimal> getIncomeValue(List<Long> orgIds, Set<Long> childOrgSet, Long orgViewId,
			Long bookTypeId, Long accTableId, Long periodTypeId, Long periodId, int amtprecision,
			boolean isNeedPreYear) {
		Map<String, BigDecimal> map = new HashMap<String, BigDecimal>();
		List<List<BigDecimal>> resultList = TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId.longValue(),
				bookTypeId.longValue(), accTableId.longValue(), periodTypeId.longValue(), periodId.longValue(), "income",
				2, amtprecision);
		Long orgId = TaxReportFormHelper.getParentOrg(orgIds);
		// The item collection is fetched once and reused for both the current and previous-year
		// calls to dealShowincome.
		DynamicObjectCollection collection = TaxReportFormHelper.getIncomeEdit(Collections.singleton(orgId), accTableId,
				"income", new QFilter("booktype", "=", bookTypeId).toArray());

		if (!resultList.isEmpty()) {
			map = dealShowincome(resultList, map, 1, collection);
			if (isNeedPreYear) {
				// 本期自然年的上一年
				DynamicObject preYearPeriodDyn = GlFormUtil.getSamePeriodOfYear(periodId, 1);
				// A missing previous-year period still triggers a query, with period id 0;
				// whatever collectBal returns for it decides whether suffixes 3 and 4 appear.
				long preYearPeriodId = preYearPeriodDyn == null ? 0L : preYearPeriodDyn.getLong("id");
				resultList = TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId.longValue(),
						bookTypeId.longValue(), accTableId.longValue(), periodTypeId.longValue(), preYearPeriodId,
						"income", 2, amtprecision);
				if (!resultList.isEmpty()) {
					map = dealShowincome(resultList, map, 3, collection);
				}
			}
		}

		return map;
	}

	/**
	 * Links each result row to an item number through two lookups: balrowid to project id from the
	 * collection, then project id to number from gl_manage_rptitem. Row i therefore uses the item
	 * whose balrowid equals i, so balrowid must be zero-based to match list positions. With able
	 * 3, row values land on suffixes 3 and 4.
	 */
	private static Map<String, BigDecimal> dealShowincome(List<List<BigDecimal>> list, Map<String, BigDecimal> map,
			int able, DynamicObjectCollection collection) {
		List<Long> ids = new ArrayList<Long>();
		Map<Integer, Long> indexMap = new HashMap<Integer, Long>();
		for (DynamicObject dyn : collection) {
			ids.add(Long.valueOf(dyn.getLong("project")));
			indexMap.put(dyn.getInt("balrowid"), dyn.getLong("project"));
		}
		DynamicObjectCollection items = QueryServiceHelper.query("gl_manage_rptitem", "id,number",
				new QFilter("id", "in", ids).toArray());
		Map<Long, String> itemNumbers = new HashMap<Long, String>();
		for (DynamicObject item : items) {
			itemNumbers.put(item.getLong("id"), item.getString("number"));
		}
		for (int i = 0; i < list.size(); i++) {
			// If no item has balrowid i, both lookups yield null and the key becomes the text
			// "null" plus the suffix.
			map.put(itemNumbers.get(indexMap.get(i)) + able, list.get(i).get(0));
			map.put(itemNumbers.get(indexMap.get(i)) + (able + 1), list.get(i).get(1));
		}

		return map;
	}

	/**
	 * Fills six columns per item: 1-2 current period, 3-4 previous period, 5-6 same period last
	 * year. Items come from getIncomeEdits in their returned order and index the rows directly, so
	 * every result list must have at least as many rows as there are items.
	 */
	public static Map<String, BigDecimal> getTaxShowValue(List<Long> orgIds, Set<Long> childOrgSet, Long orgViewId,
			Long bookTypeId, Long accTableId, Long periodTypeId, Long periodId, int amtprecision) {

		Map<String, BigDecimal> map = new HashMap<String, BigDecimal>();
		List<String> itemlist = new ArrayList<String>();
		List<List<BigDecimal>> resultList;
		Long orgId = TaxReportFormHelper.getParentOrg(orgIds);

		DynamicObjectCollection collection = TaxReportFormHelper.getIncomeEdits(Collections.singleton(orgId),
				accTableId, "taxshow", new QFilter("booktype", "=", bookTypeId).toArray());
		for (DynamicObject dyn : collection) {
			itemlist.add(dyn.getString("number"));
		}

		// 当前期数据
		resultList = TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId.longValue(), bookTypeId.longValue(),
				accTableId.longValue(), periodTypeId.longValue(), periodId.longValue(), "taxshow", 2, amtprecision);
		if (!resultList.isEmpty()) {
			for (int i = 0; i < itemlist.size(); i++) {
				map.put(itemlist.get(i) + "1", resultList.get(i).get(0));
				map.put(itemlist.get(i) + "2", resultList.get(i).get(1));
			}
		}

		// 当前期的上一期的数据
		DynamicObject prePeriodDyn = GLUtil.getPreviousPeriod(periodId);
		long prePeriodId = prePeriodDyn == null ? 0L : prePeriodDyn.getLong("id");
		// The previous-period query is skipped when there is no previous period, leaving suffixes
		// 3 and 4 absent rather than zero.
		if (prePeriodDyn != null) {
			resultList = TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId.longValue(),
					bookTypeId.longValue(), accTableId.longValue(), periodTypeId.longValue(), prePeriodId, "taxshow", 2,
					amtprecision);
			if (!resultList.isEmpty()) {
				for (int i = 0; i < itemlist.size(); i++) {
					map.put(itemlist.get(i) + "3", resultList.get(i).get(0));
					map.put(itemlist.get(i) + "4", resultList.get(i).get(1));
				}
			}
		}
		// 上年同期
		DynamicObject preYearPeriodDyn = GlFormUtil.getSamePeriodOfYear(periodId, 1);
		long preYearPeriodId = preYearPeriodDyn == null ? 0L : preYearPeriodDyn.getLong("id");

		// Same rule as the previous period: no matching period last year means no suffix 5 or 6
		// keys.
		if (preYearPeriodDyn != null) {
			resultList = TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId.longValue(),
					bookTypeId.longValue(), accTableId.longValue(), periodTypeId.longValue(), preYearPeriodId,
					"taxshow", 2, amtprecision);
			if (!resultList.isEmpty()) {
				for (int i = 0; i < itemlist.size(); i++) {
					map.put(itemlist.get(i) + "5", resultList.get(i).get(0));
					map.put(itemlist.get(i) + "6", resultList.get(i).get(1));
				}
			}
		}

		return map;
	}

	/**
	 * Suffix 1 holds the current period and suffix 2 the same period last year, each filled by
	 * dealCashFlowStat together with its computed subtotals. The previous-year query runs even
	 * when the current period returned no rows.
	 */
	public static Map<String, BigDecimal> getCashFlowStatValue(List<Long> orgIds, Set<Long> childOrgSet, Long orgViewId,
			Long bookTypeId, Long accTableId, Long periodTypeId, Long periodId, int amtprecision) {
		Map<String, BigDecimal> map = new HashMap<String, BigDecimal>();

		List<List<BigDecimal>> resultList = TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId.longValue(),
				bookTypeId.longValue(), accTableId.longValue(), periodTypeId.longValue(), periodId.longValue(),
				"cashflow", 2, amtprecision);
		if (DebugTrace.enable()) {
			logger.info("getCashFlowStatValue resultList : " + resultList);
		}

		Long orgId = TaxReportFormHelper.getParentOrg(orgIds);

		DynamicObjectCollection collection = TaxReportFormHelper.getIncomeEdits(Collections.singleton(orgId),
				accTableId, "cashflow", new QFilter("booktype", "=", bookTypeId).toArray());
		if (!resultList.isEmpty()) {
			map = dealCashFlowStat(resultList, map, collection, 1);
		}
		// 上年同期
		DynamicObject preYearPeriodDyn = GlFormUtil.getSamePeriodOfYear(periodId, 1);
		long preYearPeriodId = preYearPeriodDyn == null ? 0L : preYearPeriodDyn.getLong("id");
		if (preYearPeriodDyn != null) {
			resultList = TaxReportFormHelper.collectBal(orgIds, childOrgSet, orgViewId.longValue(),
					bookTypeId.longValue(), accTableId.longValue(), periodTypeId.longValue(), preYearPeriodId,
					"cashflow", 2, amtprecision);
			if (!resultList.isEmpty()) {
				map = dealCashFlowStat(resultList, map, collection, 2);
			}
		}
		if (DebugTrace.enable()) {
			logger.info("getCashFlowStatValue map : " + map);
		}
		return map;
	}

	/**
	 * First keys each item number plus able to its row's first value, then overwrites fixed item
	 * numbers with subtotals computed from row ranges in column able-1. getSum ranges are 1-based
	 * and inclusive, but the direct list.get calls below use zero-based indexes, so the list must
	 * have at least 66 rows (index 65).
	 */
	private static Map<String, BigDecimal> dealCashFlowStat(List<List<BigDecimal>> list, Map<String, BigDecimal> map,
			DynamicObjectCollection collection, int able) {
		List<String> itemlist = new ArrayList<String>();
		for (DynamicObject dyn : collection) {
			itemlist.add(dyn.getString("number"));
		}
		for (int i = 0; i < itemlist.size(); i++) {
			map.put(itemlist.get(i) + able, list.get(i).get(0));
		}
		// Rows 2 to 4 (indexes 1 to 3) are summed for the first inflow subtotal; with able 2 the
		// second column is summed instead.
		BigDecimal cashIn1 = getSum(list, 2, 4, able);
		map.put("100205" + able, cashIn1);
		BigDecimal cashOut1 = getSum(list, 6, 9, able);
		map.put("100210" + able, cashOut1);
		// Each net figure is its inflow subtotal minus its outflow subtotal and is stored under
		// its own fixed number.
		BigDecimal cashNet1 = cashIn1.subtract(cashOut1);
		map.put("100211" + able, cashNet1);

		BigDecimal cashIn2 = getSum(list, 13, 17, able);
		map.put("100218" + able, cashIn2);
		BigDecimal cashOut2 = getSum(list, 19, 22, able);
		map.put("100223" + able, cashOut2);
		BigDecimal cashNet2 = cashIn2.subtract(cashOut2);
		map.put("100224" + able, cashNet2);

		BigDecimal cashIn3 = getSum(list, 26, 28, able);
		map.put("100229" + able, cashIn3);
		BigDecimal cashOut3 = getSum(list, 30, 32, able);
		map.put("100233" + able, cashOut3);
		BigDecimal cashNet3 = cashIn3.subtract(cashOut3);
		map.put("100234" + able, cashNet3);

		// Adds the three net figures to the value at zero-based index 34, and the next total adds
		// index 36 on top of that.
		BigDecimal cashNet = cashNet1.add(cashNet2).add(cashNet3).add(list.get(34).get(able - 1));
		map.put("100236" + able, cashNet);
		BigDecimal cashBalance = cashNet.add(list.get(36).get(able - 1));
		map.put("100238" + able, cashBalance);
		BigDecimal suppCashNet = getSum(list, 41, 56, able);
		map.put("100257" + able, suppCashNet);
		// Computed as row index 62 minus 63 plus 64 minus 65, all in column able-1.
		BigDecimal suppCashInc = list.get(62).get(able - 1).subtract(list.get(63).get(able - 1))
				.add(list.get(64).get(able - 1)).subtract(list.get(65).get(able - 1));
		map.put("100267" + able, suppCashInc);
		return map;
	}

	/**
	 * Every run of seven digits is treated as item number plus suffix and replaced by its label;
	 * for example "1002051-1002101" yields the codes 1002051 and 1002101. A longer digit run is
	 * split into successive seven-digit matches. Codes with no label found stay as they were.
	 */
	public static String translateDesc(String desp, Long orgId) {
		Set<String> desps = new HashSet<String>();
		Pattern p = Pattern.compile("\\d{7}");
		Matcher m = p.matcher(desp);
		while (m.find()) {
			desps.add(m.group());
		}
		Map<String, String> map = dealDesp(desps, orgId);
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			// String.replace swaps every occurrence of the code, so a code repeated in the text is
			// replaced each time.
			desp = desp.replace(key, entry.getValue());
		}
		return desp;
	}

	/**
	 * Groups suffixes by six-digit number so each number is queried once, e.g. "1002051" and
	 * "1002052" give "100205" mapped to "1,2". Item names are read from gl_manage_rptitem limited
	 * by the org's base-data filter, and each suffix gets a label chosen by the item's rptunit.
	 */
	private static Map<String, String> dealDesp(Set<String> desps, Long orgId) {
		Map<String, String> map = new HashMap<String, String>();
		Map<String, String> codeValueMap = new HashMap<String, String>();
		List<String> names = new ArrayList<String>();
		String key;
		// 1.set number list
		for (String item : desps) {
			// item: six-digit item number followed by a one-digit column suffix
			key = item.substring(0, 6);
			if (!codeValueMap.containsKey(key)) {
				// The first suffix for a number starts the list; later ones are appended after a
				// comma and split back apart after the query.
				codeValueMap.put(item.substring(0, 6), item.substring(6));
				names.add(item.substring(0, 6));
			} else {
				codeValueMap.put(item.substring(0, 6), codeValueMap.get(key) + "," + item.substring(6));
			}
		}

		// 2.find name
		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_manage_rptitem", orgId);
		QFilter numberFilter = new QFilter("number", "in", names);
		DynamicObjectCollection dyns = QueryServiceHelper.query("gl_manage_rptitem", "name,number,rptunit",
				new QFilter[] { orgFilter, numberFilter });
		for (DynamicObject dyn : dyns) {
			String number = dyn.getString("number");
			String name = dyn.getString("name");
			String rptunit = dyn.getString("rptunit");
			String suffixStr = codeValueMap.get(number);
			String[] suffixs = suffixStr.split(",");
			for (String suffix : suffixs) {
				// Balance sheet items: suffix 1 is labelled opening balance, any other suffix
				// closing balance, matching the two columns from getBalanceValue.
				if (GL_BALANCESHEET.equals(rptunit)) {
					if ("1".equals(suffix)) {
						map.put(number + suffix, String.format("%1$s%2$s", name,
								ResManager.loadKDString(".期初余额", "FinancialKpiGetValueHelp_0", "fi-gl-formplugin")));
					} else {
						map.put(number + suffix, String.format("%1$s%2$s", name,
								ResManager.loadKDString(".期末余额", "FinancialKpiGetValueHelp_1", "fi-gl-formplugin")));
					}
				} else if (GL_CASHFLOWSTAT.equals(rptunit)) {
					// Cash flow items: suffix 1 is the current amount, any other suffix the same
					// period last year, matching the two able values used by dealCashFlowStat.
					if ("1".equals(suffix)) {
						map.put(number + suffix, String.format("%1$s%2$s", name,
								ResManager.loadKDString(".金额", "FinancialKpiGetValueHelp_2", "fi-gl-formplugin")));
					} else {
						map.put(number + suffix,
								String.format("%1$s%2$s", name, ResManager
										.loadKDString(".上年同期金额", "FinancialKpiGetValueHelp_3", "fi-gl-formplugin")));
					}
				} else if (GL_SHOWINCOME.equals(rptunit)) {
					// Income items follow getIncomeValue's layout: 1 and 2 current, 3 and 4 same
					// period last year; any suffix above 3 gets the previous-year cumulative
					// label.
					if ("1".equals(suffix)) {
						map.put(number + suffix, String.format("%1$s%2$s", name,
								ResManager.loadKDString(".本期金额", "FinancialKpiGetValueHelp_4", "fi-gl-formplugin")));
					} else if ("2".equals(suffix)) {
						map.put(number + suffix, String.format("%1$s%2$s", name,
								ResManager.loadKDString(".本期累计", "FinancialKpiGetValueHelp_5", "fi-gl-formplugin")));
					} else if ("3".equals(suffix)) {
						map.put(number + suffix,
								String.format("%1$s%2$s", name, ResManager
										.loadKDString(".上年同期金额", "FinancialKpiGetValueHelp_3", "fi-gl-formplugin")));
					} else {
						map.put(number + suffix,
								String.format("%1$s%2$s", name, ResManager
										.loadKDString(".上年同期累计", "FinancialKpiGetValueHelp_6", "fi-gl-formplugin")));
					}
				} else {

					// Every other rptunit uses the six-column layout of getTaxShowValue; suffixes
					// 0, 7, 8 and 9 get no label here, so translateDesc leaves those codes
					// unchanged.
					if ("1".equals(suffix)) {
						map.put(number + suffix, String.format("%1$s%2$s", name,
								ResManager.loadKDString(".本期金额", "FinancialKpiGetValueHelp_4", "fi-gl-formplugin")));
					} else if ("2".equals(suffix)) {
						map.put(number + suffix, String.format("%1$s%2$s", name,
								ResManager.loadKDString(".本期累计", "FinancialKpiGetValueHelp_5", "fi-gl-formplugin")));
					} else if ("3".equals(suffix)) {
						map.put(number + suffix, String.format("%1$s%2$s", name,
								ResManager.loadKDString(".上期金额", "FinancialKpiGetValueHelp_7", "fi-gl-formplugin")));
					} else if ("4".equals(suffix)) {
						map.put(number + suffix, String.format("%1$s%2$s", name,
								ResManager.loadKDString(".上期累计", "FinancialKpiGetValueHelp_8", "fi-gl-formplugin")));
					} else if ("5".equals(suffix)) {
						map.put(number + suffix,
								String.format("%1$s%2$s", name, ResManager
										.loadKDString(".上年同期金额", "FinancialKpiGetValueHelp_3", "fi-gl-formplugin")));
					} else if ("6".equals(suffix)) {
						map.put(number + suffix,
								String.format("%1$s%2$s", name, ResManager
										.loadKDString(".上年同期累计", "FinancialKpiGetValueHelp_6", "fi-gl-formplugin")));
					}
				}
			}
		}

		return map;
	}

	/**
	 * Returns true for an empty string because the loop never runs; a null argument throws
	 * NullPointerException on str.length().
	 */
	public static Boolean isDigit(String str) {
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private void setTotalAmount(List<BigDecimal> list) {
	}

	/**
	 * 求等式计算的算术和
	 */
	private static BigDecimal getSum(List<List<BigDecimal>> list, int begin, int end, int able) {
		BigDecimal result = BigDecimal.ZERO;
		// Converts the 1-based inclusive bounds to zero-based indexes, so getSum(list, 6, 9, 1)
		// adds column 0 of indexes 5 through 8.
		begin = begin - 1;
		end = end - 1;
		for (int i = begin; i <= end; i++)
			result = result.add(list.get(i).get(able - 1));
		return result;
	}

}
