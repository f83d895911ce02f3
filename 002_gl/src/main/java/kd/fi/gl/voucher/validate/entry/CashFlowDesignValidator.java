/*
 * Checks at submit whether cash flow items have been designated, using a per-org setting taken
 * from VoucherContext's cache. Setting "2" requires both main-table and supplementary items to be
 * designated, setting "1" requires only main-table items, and any other value passes. The whole
 * check is skipped when CashFlowItemHelper.permitDesignCashflow is false for the voucher's book
 * and period. A status of "1" in mainstatus or suppstatus marks that part as not designated.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchDynWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

/**
 * 指定与否校验，提交时根据参数处理
 * 主表项目必须指定
 * 补充资料必须指定
 */
public class CashFlowDesignValidator implements IVchEntriesSummaryValidator {

    @SuppressWarnings("Duplicates")
    private static final String CHECK_MAIN = "1";
    @SuppressWarnings("Duplicates")
    private static final String CHECK_ALL = "2";

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
        ValidateResult result = ValidateResult.create();
        VchDynWrapper vchDynWrapper = vchExtDataEntityWrapper.getVchDynWrapper();
        String cashFlowValidateConfig = getCashFlowValidateConfig(vchExtDataEntityWrapper, voucherContext);
        // The configuration has already been read at this point, but when designation is not
        // permitted the method returns without using it.
        if (!CashFlowItemHelper.permitDesignCashflow(vchDynWrapper.getLong(GLField.id_("book")), vchDynWrapper.getPeriodId())) {
            return result;
        }
        switch (cashFlowValidateConfig) {
            case CHECK_ALL:
                // The main-table status is checked first, so when both parts are undesignated only
                // the main-table message is returned.
                if ("1".equals(vchDynWrapper.getString("mainstatus"))) {
                    return result.setErrorMsg(ResManager.loadKDString("主表项目未指定", "CashFlowDesignValidator_0", GLApp.instance.oppluginModule()));
                }
                if ("1".equals(vchDynWrapper.getString("suppstatus"))) {
                    return result.setErrorMsg(ResManager.loadKDString("附表项目未指定", "CashFlowDesignValidator_1", GLApp.instance.oppluginModule()));
                }
                break;
            case CHECK_MAIN:
                if ("1".equals(vchDynWrapper.getString("mainstatus"))) {
                    return result.setErrorMsg(ResManager.loadKDString("主表项目未指定", "CashFlowDesignValidator_0", GLApp.instance.oppluginModule()));
                }
                break;
        }
        return result;
    }

    private String getCashFlowValidateConfig(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
       return voucherContext.getCashFlowValidateConfigCache().get(vchExtDataEntityWrapper.getOrgId());
    }
}
