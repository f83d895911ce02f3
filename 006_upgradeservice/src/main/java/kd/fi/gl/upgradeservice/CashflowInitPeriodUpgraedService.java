/*
 * Fills in the cash flow initial period of account books that have a start period but no cash flow
 * initial period yet. The upgrade hook scans those books and asks getFirstCashflowPeriod for a
 * period for each book, using its org, book type, start period and current period. Non-zero
 * results are written back through updateBook in batches. A book whose result is 0 keeps
 * fcashinitperiodid = 0, so a later run selects it again.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;

public class CashflowInitPeriodUpgraedService implements IUpgradeService {

	/**
	 * Parameter order is period first, then book id, matching the arrays built in the scan loop.
	 */
	private static final String updateSql = "update t_bd_accountbooks set fcashinitperiodid =? where fid = ?";

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setSuccess(true);

		String sql = "select fid,forgid,fbookstypeid,fstartperiodid,fcurperiodid from t_bd_accountbooks where fstartperiodid > 0 and fcashinitperiodid = 0 ";
		try (DataSet ds = DB.queryDataSet("CashflowInitPeriodUpgraedService", DBRoute.of("gl"), sql)) {
			List<Object[]> params = new ArrayList<>(16);
			for (Row row : ds) {
				long cashflowInitPeriod = getFirstCashflowPeriod(row.getLong("forgid"), row.getLong("fbookstypeid"), row.getLong("fstartperiodid"), row.getLong("fcurperiodid"));
				if (cashflowInitPeriod > 0L) {
					params.add(new Object[] {Long.valueOf(cashflowInitPeriod), row.getLong("fid")});
					// updateBook clears the list, so a flush happens at every 999 collected books;
					// whatever remains is written after the loop.
					if (params.size() >= 999) {
						updateBook(params);
					}
				}
			}
			if (params.size() > 0) {
				updateBook(params);
			}
		} catch (Exception e) {
			// No transaction is opened here, so batches flushed before a failure stay written
			// while the result reports failure.
			result.setErrorInfo(GLUtil.printError(e));
			result.setSuccess(false);
		}
		return result;
	}

	/**
	 * 获取初始化期间
	 * 1、如果没有不晚于当前期间的流量凭证，且已编制初始化现金流量表，则返回当前期间
	 * 2、否则取流量项目非空的最早凭证期间
	 */
	public static long getFirstCashflowPeriod(long org, long bookType, long startPeriod, long curperiod) {
		SqlBuilder sqlBuilder = new SqlBuilder();

		sqlBuilder.append("select top 1 v.fperiodid from t_gl_voucher v inner join t_gl_voucherentry ve on v.fid = ve.fid ");
		sqlBuilder.append(" where v.forgid = ?", org);
		sqlBuilder.append(" and v.fbooktypeid = ? ", bookType);
		sqlBuilder.append(" and v.fperiodid >= ? ", startPeriod);
		sqlBuilder.append(" and (ve.fmaincfitemid > 0 or ve.fsuppcfitemid > 0) ");
		sqlBuilder.append(" order by v.fperiodid");

		try (DataSet dataSet = DB.queryDataSet("CashflowInitPeriodUpgraedService", DBRoute.of("gl"), sqlBuilder)) {
			long voucherFirstPeriod = 0L;
			if (dataSet.hasNext()) {
				voucherFirstPeriod = dataSet.next().getLong("fperiodid");
			}
			// 本期有无期初现金流量表
			if (curperiod >= voucherFirstPeriod && voucherFirstPeriod != 0L) return voucherFirstPeriod;
			QFilter orgF = new QFilter("org", "=", org);
			QFilter bookTypeF = new QFilter("booktype", "=", bookType);
			QFilter deletedF = new QFilter("tabdelete", "=", false);
			boolean exists = QueryServiceHelper.exists("gl_initcashflow", new QFilter[] {orgF, bookTypeF, deletedF});
			if (exists) return curperiod;
			// Reached only when no sheet exists: returns 0 when no voucher was found, or a voucher
			// period after the current period, e.g. 207.
			return voucherFirstPeriod;
		}
	}

	private static void updateBook(List<Object[]> params) {
		DB.executeBatch(DBRoute.of("gl"), updateSql, params);
		params.clear();
	}

}
