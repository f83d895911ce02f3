/*
 * Fails the general-ledger data check when any voucher entry row has an organisation id or period
 * id of 0, and saves one failure message. The agilepre and pretest tenants skip the check and
 * pass.
 */
package kd.fi.gl.checktools;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;

/**
 * 凭证分录检查：组织（forgid）、会计期间（fperiodid）
 *
 */
public class VoucherEntryCheckConsistentTask implements FIDataCheckTask {

    @Override
    public boolean execute() {
        if(FIDataCheckUtil.isStop()) {
            return false;
        }

        String tenantId = RequestContext.get().getTenantId();
        // agilepre、pretest租户跳过此项检查
        if(tenantId.equals("agilepre") || tenantId.equals("pretest")) {
            return true;
        }
        // The lambda returns true only when the result set has no row, so true means consistent.
        // top 1 stops the query at the first bad row.
        boolean checkResult =
                DB.query(DBRoute.of("fi"), "select top 1 fid from t_gl_voucherentry where forgid = 0 or fperiodid = 0",
                        rs -> !rs.next());
        if (!checkResult) {
            FIDataCheckUtil.saveResult("gl", "gl", false, ResManager.loadKDString("存在凭证分录的组织和期间未设置的数据。", "VoucherEntryCheckConsistentTask_0", "fi-gl-common", new Object[0]),
                    this.getClass().getName());
        }
        return checkResult;
    }
}
