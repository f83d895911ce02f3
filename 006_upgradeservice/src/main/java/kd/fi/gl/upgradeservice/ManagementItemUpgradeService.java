/*
 * Runs the balance sheet upgrade and then the income upgrade, and merges both results into one.
 */
package kd.fi.gl.upgradeservice;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class ManagementItemUpgradeService implements IUpgradeService {

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		BalanceSheetUpgrade balanceSheetUpgrade = new BalanceSheetUpgrade();
		UpgradeResult balResult = balanceSheetUpgrade.upgrade();
		IncomeUpgrade imIncomeUpgrade = new IncomeUpgrade();
		// The income upgrade runs even when the balance sheet upgrade failed.
		UpgradeResult imcomeResult = imIncomeUpgrade.upgrade();
		UpgradeResult result = new UpgradeResult();
		// Logs are always joined with a comma. Error info is joined the same way, but only from
		// the parts that failed; when both fail it reads balance error, comma, income error.
		// Success needs both parts to succeed.
		String log = balResult.getLog() + "," + imcomeResult.getLog();
		String errorMsg = "";
		boolean isSuccess = true;
		if (!balResult.isSuccess()) {
			errorMsg += balResult.getErrorInfo();
			isSuccess = false;
		}
		if (!imcomeResult.isSuccess()) {
			errorMsg += errorMsg.isEmpty() ? imcomeResult.getErrorInfo() : "," + imcomeResult.getErrorInfo();
			isSuccess = false;
		}
		result.setSuccess(isSuccess);
		if (!isSuccess) {
			result.setErrorInfo(errorMsg);
		}
		result.setLog(log);
		return result;
	}

}
