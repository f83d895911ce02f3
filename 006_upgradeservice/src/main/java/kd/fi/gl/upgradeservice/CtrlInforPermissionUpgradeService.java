/*
 * Adds two permission items, VIEW and EDIT, through the platform's PermissionUpgradeServiceImpl
 * and reports success or failure in both the upgrade result and the log.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.permission.mservice.PermissionUpgradeServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

public class CtrlInforPermissionUpgradeService implements IUpgradeService {

	private static final String VIEW = "47150e89000000ac";
	public static final String EDIT = "4715a0df000000ac";
	private static final String GL = "83bfebc8000017ac";
	private static final  Log log= LogFactory.getLog("kd.fi.gl.upgradeservice.CtrlInforPermissionUpgradeService");

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		try {
			List<String> newPermItemIds = new ArrayList<>(2);
			newPermItemIds.add(VIEW);
			newPermItemIds.add(EDIT);

			PermissionUpgradeServiceImpl upgrade=new PermissionUpgradeServiceImpl();
			// The first and third literals equal the VIEW and GL constants; the call pairs the
			// gl_vouchertype form with gl_controlinformation, each followed by the same id.
			upgrade.addPermItemsByExistPermItem("47150e89000000ac", "gl_vouchertype", "83bfebc8000017ac", "gl_controlinformation", "83bfebc8000017ac", newPermItemIds);

			result.setSuccess(true);
			log.info("UPGRADE_CTRLINFOR_SUCCESS");
		} catch (Exception e) {
			result.setSuccess(false);
			log.info("UPGRADE_CTRLINFOR_ERROR");
			// The marker text is joined to the stack trace without a separator, and the failure is
			// logged at info level only.
			result.setErrorInfo("UPGRADE_CTRLINFOR_ERROR"
					+ ExceptionUtils.getExceptionStackTraceMessage(e));
		}
		return result;
	}



}
