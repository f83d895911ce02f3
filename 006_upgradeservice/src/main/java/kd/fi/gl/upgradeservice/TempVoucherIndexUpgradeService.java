/*
 * Rebuilds the temporary-voucher service state as an upgrade step by calling
 * TempVoucherService.reInit before the upgrade SQL runs, and reports the outcome through an
 * UpgradeResult instead of throwing.
 */
package kd.fi.gl.upgradeservice;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.bd.service.voucher.TempVoucherService;

/**
 * 暂存凭证索引升级，重新初始化暂存凭证服务
 *
 */
public class TempVoucherIndexUpgradeService implements IUpgradeService {


    private static final Log LOG = LogFactory.getLog(TempVoucherIndexUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {

            TempVoucherService.reInit();
            LOG.info("TempVoucherIndexUpgradeService upgrade success.");
            result.setSuccess(true);
            result.setLog(ResManager.loadKDString("暂存凭证索引升级成功", "TempVoucherIndexUpgradeService_2", "fi-gl-upgradeservice", new Object[0]));

        } catch (Exception e) {

            // Any exception from reInit is caught here, so the upgrade framework sees success
            // false rather than an exception.
            LOG.error("TempVoucherIndexUpgradeService upgrade failed:" + e.getMessage(), e);

            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
            // The localized failure text and the exception message are joined with no separator;
            // the bare message also goes into the error info.
            result.setLog(String.format("%1$s%2$s", ResManager.loadKDString("暂存凭证索引升级失败", "TempVoucherIndexUpgradeService_1", "fi-gl-upgradeservice", new Object[0]), e.getMessage()));
        }

        return result;

    }
}
