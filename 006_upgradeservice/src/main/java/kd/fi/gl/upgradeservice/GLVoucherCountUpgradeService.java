/*
 * Rebuilds voucher count data for every organization, book type and period combination found in
 * the balance table or in vouchers listed in the temporary voucher index table. doUpgrade submits
 * one VoucherCountUpgradeEngine per distinct combination to GLThreadService and checks the
 * returned futures in batches. It stops submitting after the first failed batch. Count rows with a
 * null booked date are deleted only when every checked task succeeds. Any exception escaping
 * doUpgrade is logged and turned into an unsuccessful result.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.voucher.count.VoucherCountUpgradeEngine;

/**
 * 凭证索引表数据初始化
 */
public class GLVoucherCountUpgradeService implements IUpgradeService {

	private final static Log logger = LogFactory.getLog(GLVoucherCountUpgradeService.class);

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		
		UpgradeResult result = new UpgradeResult();
		try {
			logger.info("GLVoucherCountUpgradeService upgrade begin");
			result.setSuccess(doUpgrade());
		} catch (Exception e) {
			logger.error("GLVoucherCountUpgradeService error: " + e.getMessage(), e);
			result.setSuccess(false);
		}
		logger.info("GLVoucherCountUpgradeService upgrade end");
		return result;
	}

	private boolean doUpgrade() {
		boolean isUpgradeSuccess = true;
		DataSet balanceDS = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"),
				"select forgid,fbooktypeid,fperiodid from t_gl_balance");

		DataSet voucherDs = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"),
				" select forgid ,fbooktypeid,fperiodid from t_gl_voucher where fid in (select distinct fvoucherid from t_gl_tempvoucher_index)");
		// Union followed by distinct removes combinations present in both sources, so each org,
		// book type and period gets one engine task.
		DataSet dataSet = balanceDS.union(voucherDs).distinct();
		List<Future<Tuple<Boolean, String>>> resultList = new ArrayList<>();
		for (Row row : dataSet) {
			long org = row.getLong("forgid");
			long booktype = row.getLong("fbooktypeid");
			long period = row.getLong("fperiodid");
			Future<Tuple<Boolean, String>> future = GLThreadService.submitAndGetResult("GLVoucherCountUpgradeService",
					new VoucherCountUpgradeEngine(org, booktype, period, true));
			resultList.add(future);
			// The check fires when the list reaches 101 pending futures, and each get blocks until
			// its task ends. A task reporting false stops the scan at once, leaving later futures
			// of the batch unchecked. A task that throws marks failure but lets the scan go on.
			if (resultList.size() > 100) {
				// 超过一百个时检查是否报错，如果报错就不再继续执行
				for (Future<Tuple< Boolean, String>> taskResult : resultList) {
					try {
						if (!taskResult.get().item1) {
							isUpgradeSuccess = false;
							logger.error("GLVoucherCountUpgradeService error data : " + taskResult.get().item2);
							break;
						}
					} catch (Exception e) {
						logger.error("voucher_count_upgrade_failed on " + e.getMessage(), e);
						isUpgradeSuccess = false;
						continue;
					}
				}
				// Clearing drops the checked batch, so the final loop only sees futures submitted
				// after it.
				resultList.clear();
			}
			if (!isUpgradeSuccess) {
				break;
			}
		}
		// The leftover futures, fewer than 101, are awaited only if no earlier batch failed.
		if (isUpgradeSuccess) {
			for (Future<Tuple<Boolean, String>> taskResult : resultList) {
				try {
					if (!taskResult.get().item1) {
						isUpgradeSuccess = false;
						logger.error("GLVoucherCountUpgradeService error data : " + taskResult.get().item2);
						break;
					}
				} catch (Exception e) {
					logger.error("voucher_count_upgrade_failed on " + e.getMessage(), e);
					isUpgradeSuccess = false;
				}
			}
		}
		// Cleanup runs only after full success, so a failed run leaves existing count rows
		// untouched.
		if(isUpgradeSuccess) {
			//有fbookeddate为null的数据，清空
			DB.execute(DBRoute.of("gl"), "delete from t_gl_vouchercount where fbookeddate is null ");
		}
		return isUpgradeSuccess;
	}

}
