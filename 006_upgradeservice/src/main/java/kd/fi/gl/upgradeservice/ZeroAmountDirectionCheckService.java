/*
 * Starts an asynchronous check for voucher entries whose local debit and credit are both zero
 * while the direction flag is '1' and the quantity is nonzero, and logs the tenant id and name as
 * an error if one exists. The upgrade result is success immediately and does not depend on the
 * check.
 */
package kd.fi.gl.upgradeservice;

import java.sql.ResultSet;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.tenant.TenantInfo;
import kd.fi.gl.service.GLThreadService;

public class ZeroAmountDirectionCheckService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        GLThreadService.ayncCommonTask(this.getClass().getName(), () -> {
            boolean existErrorData = DB.query(DBRoute.of("fi"),
                "SELECT TOP 1 FENTRYID FROM T_GL_VOUCHERENTRY WHERE FLOCALDEBIT = 0 AND FLOCALCREDIT = 0 AND FENTRYDC = '1' AND FQUANTITY <> 0", ResultSet::next);
            if (existErrorData) {
                TenantInfo tenantInfo = RequestContext.get().getTenantInfo();
                LogFactory.getLog(this.getClass()).error("##### GlVoucherEntryDcError!, tenantId={}, tenantName={}", tenantInfo.getId(), tenantInfo.getName());
            }
        });
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return result;
    }
}
