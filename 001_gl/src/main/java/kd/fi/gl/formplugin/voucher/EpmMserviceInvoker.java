/*
 * Asks the EPM budget control service, through DispatchServiceHelper, whether a balance should be
 * shown for an entity and an organisation, using one shared instance.
 */
package kd.fi.gl.formplugin.voucher;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * eb/epm插件调用器
 *
 */
public class EpmMserviceInvoker {
	private static final Log logger = LogFactory.getLog(EpmMserviceInvoker.class);

	protected static final EpmMserviceInvoker INSTANCE = new EpmMserviceInvoker();

	private static final String EB = "eb";
	private static final String EPM = "epm";
	private static final String BG_CONTROL_SERVICE = "BgControlService";
	private static final String IS_SHOW_BALANCE = "isShowBalance";

	private EpmMserviceInvoker() {
	}

	/**
	 * Any failure is logged and answered with false, so callers get false instead of an exception;
	 * this includes a null result, which fails the unboxing cast.
	 */
	protected boolean isShowBalance(String entityName, long orgId) {
		try {
			return (boolean) DispatchServiceHelper.invokeBizService(EPM, EB, BG_CONTROL_SERVICE, IS_SHOW_BALANCE, new Object[] { entityName, orgId });
		} catch (Exception e) {
			logger.error("EpmMserviceInvoker error:\n" + GLUtil.printError(e));
			return false;
		}
	}


}
