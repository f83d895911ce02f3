/*
 * Maintains and reads the voucher and entry tallies kept per dimension. createChangeLog writes a
 * signed entry count for each changed voucher into T_GL_VOUCHERCOUNT_LOG, and the query methods
 * add the log rows not yet calculated to the totals in gl_vouchercount. checkFilterOptEnable
 * decides whether a filter set touches only those dimensions, and optimizeVoucherFilters keeps the
 * usable top-level filters. queryVoucherForCount recomputes the tallies directly from the voucher
 * tables for VoucherCountUpgradeEngine.
 */
package kd.fi.gl.voucher.count;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.common.Tuple;

/**
 * 凭证统计的工具类
 * 
 */
public class VoucherCountHelper {
	// 插入计数log的常量与方法
	private static final String Insert_VoucherCount_Log = "insert into T_GL_VOUCHERCOUNT_LOG (fid,fvoucherid,forgid,fbooktypeid,fperiodid,fbookeddate,fbillstatus,fischeck,fispost,fsourcetype,foperation,fcount,fcalculated) Values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?)";

	private static final String ENTRIES_PREFIX = "entries.";

	private static final String E_PREFIX = "e";
	// 每批插入999条计数log
	private static final int Insert_Batch_Size = 999;

	/**
	 * @Description 构建要插入计数日志表的数据
	 * @param dataEntities
	 *            本次操作修改的单据
	 * @param operation
	 *            对计数日志的操作
	 * @param isOld
	 *            是否"修改"前的旧记录
	 */
	public static void createChangeLog(DynamicObject[] dataEntities, String operation, boolean isOld) {
		// Null or empty input writes nothing and skips the query.
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		SqlBuilder builder = new SqlBuilder();
		// The left join keeps vouchers that have no entries, and count(b.fentryid) counts only
		// matched entry ids, so such a voucher yields 0; grouping by voucher id gives one row per
		// voucher.
		builder.append(
				"select a.fid, a.forgid ,a.fperiodid,a.fbooktypeid,a.fbookeddate,a.fbillstatus ,a.fsourcetype, a.fischeck, a.fispost, count(b.fentryid) entrycount  from t_gl_voucher a left join t_gl_voucherentry b on a.fid = b.fid where ");
		builder.appendIn("a.fid", Arrays.stream(dataEntities).map(e -> e.getPkValue()).collect(Collectors.toList()));
		builder.append(" group by a.fid, a.forgid ,a.fperiodid,a.fbooktypeid,a.fbookeddate,a.fbillstatus ,a.fsourcetype, a.fischeck, a.fispost");
		DataSet dataSet = DB.queryDataSet(VoucherCountHelper.class.getName(), DBRoute.of("gl"), builder);
		// 将要批量插入的数据
		List<Object[]> dbParams = new ArrayList<>(VoucherCountHelper.Insert_Batch_Size);
		// One id is reserved for each passed entity. Rows come only for ids found in t_gl_voucher,
		// so no more ids are used than were reserved, and each row takes the next id from the
		// front.
		List<Long> ids = Arrays.stream(DB.genLongIds("t_gl_vouchercount_log", dataEntities.length)).boxed().collect(Collectors.toList());
		for (Row row : dataSet) {

			// 数量为负则表示减
			dbParams.add(new Object[] {
					// 日志id,
					ids.remove(0),
					// 凭证id
					row.getLong("fid"), row.getLong("forgid"), row.getLong("fbooktypeid"), row.getLong("fperiodid"), row.getDate("fbookeddate"),
					row.getString("fbillstatus"), row.getString("fischeck"), row.getBoolean("fispost"), row.getString("fsourcetype"), operation,
					isOld ? Integer.valueOf(row.getInteger("entrycount") * -1) : row.getInteger("entrycount"), '0' });
			// The last value is the fcalculated flag '0', so the query methods still add this row.
			// With isOld the entry count is negated: a voucher with 5 entries logs -5, otherwise
			// +5. The batch is sent once it exceeds 999 rows, that is at 1000.
			if (dbParams.size() > VoucherCountHelper.Insert_Batch_Size) {
				DB.executeBatch(DBRoute.of("gl"), VoucherCountHelper.Insert_VoucherCount_Log, dbParams);
				dbParams.clear();
			}
		}
		// Sends the rows left over after the last full batch.
		if (dbParams.size() > 0) {
			DB.executeBatch(DBRoute.of("gl"), VoucherCountHelper.Insert_VoucherCount_Log, dbParams);
		}
	}

	/**
	 * @Description 校验过滤条件是否可以进行优化查询
	 */
	public static boolean checkFilterOptEnable(QFilter[] filters) {
		// Null or empty filters never qualify for the summary query.
		if (ArrayUtils.isEmpty(filters)) {
			return false;
		}
		boolean optimizeQuery = true;
		// 首先查出所有过滤条件涉及的字段，用于判断是否可以优化查询
		List<String> propertyList = new ArrayList<>(filters.length);
		for (QFilter filter : filters) {
			// Nested filters are checked as well, so a nested branch on any other field turns the
			// optimization off.
			List<QFilter.QFilterNest> nests = filter.getNests(true);
			if (!CollectionUtils.isEmpty(nests)) {
				propertyList.addAll(nests.stream().map(x -> x.getFilter().getProperty()).collect(Collectors.toList()));
			}
			propertyList.add(filter.getProperty());
		}
		// 判断优化查询的条件
		optimizeQuery = propertyList.stream().allMatch(
				p -> p.startsWith("org") || p.startsWith("booktype") || p.startsWith("period") || p.startsWith("bookeddate") || p.startsWith("billstatus")
						|| p.startsWith("sourcetype") || p.equals("entries.eorg") || p.equals("entries.eperiod"));
		// Prefixes are matched with startsWith, so any property beginning with org, period and so
		// on passes; on the entry side only entries.eorg and entries.eperiod qualify.
		return optimizeQuery;
	}

	/**
	 * @Description 优化过滤条件
	 */
	public static List<QFilter> optimizeVoucherFilters(QFilter[] filters) {
		// Only top-level property names are checked here, and entries.eorg and entries.eperiod
		// filters are dropped; a kept filter still carries its nested branches.
		List<QFilter> qFilterList = new ArrayList<>(filters.length);
		for (QFilter filter : filters) {
			String property = filter.getProperty();
			if (property.startsWith("org") || property.startsWith("booktype") || property.startsWith("period") || property.startsWith("bookeddate")
					|| property.startsWith("billstatus") || property.startsWith("sourcetype")) {
				qFilterList.add(filter);
			}
		}
		return qFilterList;
	}

	/**
	 * @Description 查询凭证数量
	 */
	public static int queryVoucherCount(List<QFilter> qFilterList) {
		int voucherCount = 0;
		// Sums the summarized voucher counts that match the filters.
		DataSet dataSet = QueryServiceHelper.queryDataSet(VoucherCountHelper.class.getName(), "gl_vouchercount", "vouchercount,entrycount",
				qFilterList.toArray(new QFilter[0]), null);
		for (Row row : dataSet) {
			voucherCount += row.getInteger("vouchercount");
		}

		// 计算日志表
		qFilterList.add(new QFilter("calculated", "=", false));
		// The calculated = false filter is appended to the caller's own list, so the list comes
		// back one filter longer; only unprocessed log rows are read.
		DataSet logDataSet = QueryServiceHelper.queryDataSet(VoucherCountHelper.class.getName(), "gl_vouchercount_log", "voucher,count",
				qFilterList.toArray(new QFilter[0]), null);
		for (Row row : logDataSet) {
			int count = row.getInteger("count");
			// Each log row moves the count by one, in the direction of its sign, and a zero row
			// changes nothing. Rows of -5 and +7 for the same voucher net to 0, while a lone -3
			// row lowers the count by 1.
			if (count > 0) {
				voucherCount += 1;
			} else if (count < 0) {
				voucherCount -= 1;
			}
		}
		return voucherCount;
	}

	/**
	 * @Description 查询凭证分录数量
	 */
	public static int queryEntryCount(List<QFilter> qFilterList) {
		int enytryCount = 0;
		// Runs the same summary query as queryVoucherCount, but sums entrycount.
		DataSet dataSet = QueryServiceHelper.queryDataSet(VoucherCountHelper.class.getName(), "gl_vouchercount", "vouchercount,entrycount",
				qFilterList.toArray(new QFilter[0]), null);
		for (Row row : dataSet) {
			enytryCount += row.getInteger("entrycount");
		}
		// 计算日志表
		qFilterList.add(new QFilter("calculated", "=", false));
		// This also appends calculated = false to the caller's list.
		DataSet logDataSet = QueryServiceHelper.queryDataSet(VoucherCountHelper.class.getName(), "gl_vouchercount_log", "count",
				qFilterList.toArray(new QFilter[0]), null);
		for (Row row : logDataSet) {
			// Log counts are signed entry deltas and are added as they are: a summary of 100 plus
			// rows of -5 and +7 gives 102.
			enytryCount += row.getInteger("count");
		}
		return enytryCount;
	}

	/**
	 * @Description 查询凭证计数数据
	 */
	public static Map<VoucherCount, Tuple<Integer, Integer>> queryVoucherForCount(long org, long booktype, long period) {
		SqlBuilder builder = new SqlBuilder();
		// The inner join leaves out vouchers that have no entries, and grouping by a.fid returns
		// one row per voucher with its entry count.
		builder.append(
				"select a.forgid ,a.fperiodid,a.fbooktypeid,a.fbookeddate ,a.fbillstatus ,a.fsourcetype, a.fischeck, a.fispost, count(b.fentryid) entrycount ");
		builder.append("from t_gl_voucher a inner join t_gl_voucherentry b on a.fid = b.fid ");
		builder.append("where ");
		// The three ids are concatenated into the SQL text as plain numbers.
		builder.append("a.forgid = " + org).append(" and a.fbooktypeid = " + booktype).append(" and a.fperiodid = " + period);
		builder.append(" group by a.fid,a.forgid ,a.fperiodid,a.fbooktypeid,a.fbookeddate ,a.fbillstatus ,a.fsourcetype, a.fischeck, a.fispost");
		DataSet dataSet = DB.queryDataSet(VoucherCountUpgradeEngine.class.getName(), DBRoute.of("gl"), builder);
		Map<VoucherCount, Tuple<Integer, Integer>> map = new HashMap<>(1024);
		for (Row row : dataSet) {
			VoucherCount key = new VoucherCount(row.getLong("forgid"), row.getLong("fbooktypeid"), row.getLong("fperiodid"), row.getDate("fbookeddate"),
					row.getString("fbillstatus"), row.getString("fischeck"), row.getString("fispost"), row.getString("fsourcetype"));
			// Rows with equal dimension values share one VoucherCount key. item1 counts the
			// vouchers and item2 sums their entries, so two such vouchers with 3 and 4 entries
			// give (2, 7).
			Tuple<Integer, Integer> tuple = map.get(key);
			if (tuple == null) {
				map.put(key, new Tuple<>(1, row.getInteger("entrycount")));
			} else {
				tuple.item1 += 1;
				tuple.item2 += row.getInteger("entrycount");
			}
		}
		return map;
	}

}
