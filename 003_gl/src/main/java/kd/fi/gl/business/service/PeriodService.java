/*
 * Finds which earlier periods in the same period block have balance rows for one org, book type
 * and account.
 */
package kd.fi.gl.business.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.fi.gl.constant.GLConstants;

public class PeriodService {
	
	/**
	 * 以期间id为开始，查询小于periodid的所有当前年期间
	 * @param orgId
	 * @param bookTypeId
	 * @param periodid
	 * @param acctId
	 * @return
	 */
	public static List<Long> getAvailablePeriodIds(Long orgId, Long bookTypeId, Long periodid, Long acctId) {
		List<Long> availablePeriodids = new ArrayList<>(12);
		SqlBuilder sql = new SqlBuilder();
		// The strict less-than leaves periodid itself out of the result.
		sql.append("select p.fid from t_bd_period p where p.fid < ?", new Object[] {periodid});
		// Integer division followed by multiplication truncates periodid down to a multiple of
		// GLConstants.TYPE_PERIOD_L; per the Javadoc, this lower bound keeps the range within the
		// current year.
		sql.append(" and p.fid >= ? ", new Object[] {periodid / GLConstants.TYPE_PERIOD_L * GLConstants.TYPE_PERIOD_L});
		sql.append("and exists (select 1 from t_gl_balance where forgid = ? ", new Object[] {orgId});
		sql.append(" and fbooktypeid = ? ", new Object[] {bookTypeId});
		sql.append(" and fperiodid = p.fid ");
		sql.append(" and faccountid = ? )", new Object[] {acctId});
		// The query has no ORDER BY, so ids come back in whatever order the database returns them;
		// try-with-resources closes the DataSet.
		try (DataSet ds = DB.queryDataSet("PeriodUtil.getAvailablePeriod", DBRoute.of("fi"), sql)) {
			for (Row row : ds) {
				availablePeriodids.add(row.getLong("fid"));
			}
		}
		return availablePeriodids;
	}
}
