/*
 * Backfills the creator and the debit/credit direction in t_gl_acccurrent from the voucher and
 * voucher entry that each row points to through fvchentryid. It reads the joined rows and updates
 * them in batches of 1024.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.gl.util.GLUtil;

public class GLAcccurrentUpgradeService implements IUpgradeService {
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		try {
			doUpgrade();
			result.setSuccess(true);
		} catch (Exception e) {
			result.setErrorInfo("gl_acccurrent:" + GLUtil.printError(e));
			result.setSuccess(false);
		}
		return result;
	}

	private void doUpgrade() {
		// The inner join skips acccurrent rows whose voucher entry or voucher no longer exists, so
		// those rows stay unchanged.
		try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"),
				"select a.fid,c.fcreatorid,b.fentryid ,b.fentrydc from t_gl_acccurrent a , T_GL_VOUCHERENTRY b,T_GL_VOUCHER c where a.fvchentryid  = b.fentryid and b.fid = c.fid ")) {
			Iterator<Row> iterRow = ds.iterator();
			List<Object[]> batchParams = new ArrayList<>(1024);
			// Rows are matched by voucher entry id, so every acccurrent row that shares an entry
			// receives the same values.
			final String updateSql = "update t_gl_acccurrent set fcreatorid = ? , fentrydc = ? where fvchentryid = ? ";
			while (iterRow.hasNext()) {
				Row row = iterRow.next();
				Long entryid = row.getLong("fentryid");
				Long createId = row.getLong("fcreatorid");
				String entryDc = row.getString("fentrydc");
				batchParams.add(new Object[] { createId, entryDc, entryid });
				// The list is cleared after each full batch; leftovers under 1024 are flushed
				// after the loop.
				if (batchParams.size() == 1024) {
					this.executeBatch(updateSql, batchParams);
					batchParams.clear();
				}
			}
			if (batchParams.size() > 0) {
				this.executeBatch(updateSql, batchParams);
			}
		}

	}

	private void executeBatch(String sql, List<Object[]> batchParams) {
		DB.executeBatch(new DBRoute("fi"), sql, batchParams);
	}

}
