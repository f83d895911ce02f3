/*
 * Finds voucher entries in the given organizations and periods that post to a leaf cash, bank or
 * cash-equivalent account and carry a main cash-flow item. The cash account ids are loaded once
 * per thread, then one query runs per organization and groups the hits by voucher. In report mode
 * each hit becomes a "voucherId_entryId" string. In deal mode the hits go to CashFlowItemHelper
 * for status calculation and saving, followed by a balance recalculation for the affected books.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 根据给定组织和期间查询，现金类科目上带有现金流量的凭证分录
 *
 */
public class CheckCashAccHasCF {

	private static final Log log = LogFactory.getLog(CheckCashAccHasCF.class);

	/**
	 * 根据给定组织和期间查询，现金类科目上带有现金流量的凭证分录
	 */
	public static List<String> checkCashAccHasCF(List<Long> orgs, List<Long> periods, boolean isDeal) {
		List<String> errorVoucherList = new ArrayList<>(16);
		if (orgs.isEmpty() || periods.isEmpty()) {
			return null;
		}
		// Loaded once before the loop so every organization's query uses the same account list.
		List<Long> cashAccountList = getAllCashAccount();
		int size = 0;
		for (long org : orgs) {
			Map<Long, List<Long>> errorVouchers = check(org, periods, cashAccountList);
			if (isDeal) {
				// 如果是对错误凭证进行处理，则直接处理
				size += dealCashflow(errorVouchers);
			} else {
				for (Map.Entry<Long, List<Long>> entry : errorVouchers.entrySet()) {
					long voucherId = entry.getKey();
					for (long enytyId : entry.getValue()) {
						// Formats the key, for example voucher 1001 with entry 2002 becomes
						// "1001_2002".
						StringBuilder sb = new StringBuilder(3);
						sb.append(voucherId);
						sb.append('_');
						sb.append(enytyId);
						errorVoucherList.add(sb.toString());
					}
				}
			}
		}
		if (isDeal) {
			errorVoucherList.add(String.valueOf(size));
		}
		return errorVoucherList;
	}

	/**
	 * 获取所有现金、银行及现金等价物类明细科目id
	 */
	private static List<Long> getAllCashAccount() {
		// Cached in ThreadCache under "allCashAccount", so later calls on the same thread reuse
		// the list without querying again.
		@SuppressWarnings("unchecked")
		List<Long> cashAccountList = (List<Long>) ThreadCache.get("allCashAccount");
		if (cashAccountList == null) {
			cashAccountList = new ArrayList<Long>(36);
			// The three flags are joined with OR, and the leaf filter is applied alongside them,
			// so only detail accounts with at least one flag qualify.
			QFilter cashF = new QFilter("iscash", "=", true);
			cashF.or(new QFilter("isbank", "=", true));
			cashF.or(new QFilter("iscashequivalent", "=", true));
			QFilter isleaf = new QFilter("isleaf", "=", true);
			try (DataSet ds = QueryServiceHelper.queryDataSet("check", "bd_accountview", "id", new QFilter[] { cashF, isleaf }, "id")) {
				for (Row row : ds) {
					cashAccountList.add(row.getLong("id"));
				}
			}
			ThreadCache.put("allCashAccount", cashAccountList);
		}

		return cashAccountList;
	}

	/**
	 * 查询该组织下现金类科目上带有现金流量的凭证分录
	 */
	private static Map<Long, List<Long>> check(Long org, List<Long> periods, List<Long> cashAccountList) {
		Map<Long, List<Long>> errorVouchers = new HashMap<>(16);
		SqlBuilder sb = new SqlBuilder();
		// Selects entries in this org, in any listed period and any cash account, with
		// fmaincfitemid above zero, meaning a main cash-flow item is set.
		sb.append("select fid, fentryid from t_gl_voucherentry where forgid = ? ", org);
		sb.appendIn(" and fperiodid ", periods.toArray());
		sb.appendIn(" and faccountid ", cashAccountList.toArray());
		sb.append(" and fmaincfitemid >  ?", 0L);
		try (DataSet ds = DB.queryDataSet("CheckCashAccHasCF", DBRoute.of("fi"), sb)) {
			for (Row row : ds) {
				// Groups entry ids under their voucher id and creates the list on the voucher's
				// first entry.
				errorVouchers.compute(row.getLong("fid"), (k, v) -> {
					if (v == null) {
						v = new ArrayList<>(8);
					}
					v.add(row.getLong("fentryid"));
					return v;
				});
			}
		}
		return errorVouchers;
	}

	/**
	 * 对带有现金流量的凭证-进行处理
	 * 
	 * @param errorVouchers 凭证id与分录id列表
	 * @return 处理的分录数
	 */
	private static int dealCashflow(Map<Long, List<Long>> errorVouchers) {
		int size = 0;

		Set<String> bookIds = new HashSet<>(16);
		List<DynamicObject> vouList = new ArrayList<>(16);
		List<Object[]> paramList = new ArrayList<>(16);
		try {
			for (Map.Entry<Long, List<Long>> entry : errorVouchers.entrySet()) {
				log.info("CheckCashAccHasCF_dealErrorVouchers", entry);
				// The shared bookIds, paramList and vouList are passed in per voucher and are
				// later handed to saveData and calBal.
				CashFlowItemHelper.calVoucherStatus(entry.getKey(), entry.getValue(), "1", bookIds, paramList, vouList);
				// Counts all entries of the voucher once the helper returns. If an exception
				// occurs, it is logged and swallowed, and the count covers only the vouchers
				// processed before the failure.
				size += entry.getValue().size();
			}

			// 保存处理完的凭证
			CashFlowItemHelper.saveData(paramList, vouList);
		} catch (Exception e) {
			log.error("CheckCashAccHasCF_error", e);
		} finally {
			// 如果凭证有被处理过的，需要重新计算一遍余额
			if (!bookIds.isEmpty()) {
				log.info("CheckCashAccHasCF_calBal", bookIds);
				CashFlowItemHelper.calBal(bookIds);
			}
		}
		return size;
	}

}
