/*
 * Calls TempVoucherCFService.reInit once and turns its outcome into the upgrade result, logging
 * both success and failure.
 */
package kd.fi.gl.upgradeservice;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.bd.service.voucher.TempVoucherCFService;

public class TempVoucherCashflowIndexUpgradeService implements IUpgradeService {

    private static final Log LOG = LogFactory.getLog(TempVoucherCashflowIndexUpgradeService.class);

    /**
     * 重建暂存凭证现金流量索引
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result  = new UpgradeResult();
        // Any Exception from reInit is logged with its stack trace and becomes success false, with
        // its message set as error info and appended to the localized failure text. Nothing is
        // rethrown.
        try{
            TempVoucherCFService.reInit();
            LOG.info("TempVoucherCashflowIndexUpgradeService upgrade success.");

            result.setSuccess(true);
            result.setLog(ResManager.loadKDString("暂存凭证现金流量索引升级成功", "TempVoucherCashflowIndexUpgradeService_0", "fi-gl-upgradeservice"));
        }catch(Exception e){
            LOG.error("TempVoucherCashflowIndexUpgradeService upgrade failed:" + e.getMessage(), e);

            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
            result.setLog(String.format("%1$s%2$s",
                    ResManager.loadKDString("暂存凭证现金流量索引升级失败", "TempVoucherCashflowIndexUpgradeService_1", "fi-gl-upgradeservice"),
                    e.getMessage()));
        }
        return result;
    }

}
