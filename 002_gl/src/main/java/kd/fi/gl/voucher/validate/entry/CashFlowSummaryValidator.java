/*
 * Checks that the designated cash-flow amounts balance against the voucher's totals, as computed
 * by VoucherEntriesSummary. isEnable admits a voucher only when balance verification is not
 * switched off in VoucherOption and main-table or supplementary items are designated. validate
 * then takes one of three branches: main-table items designated; no main-table items but
 * profit-and-loss accounts present; or neither, in which case any nonzero supplementary amount
 * fails. Only the first error is returned.
 */
package kd.fi.gl.voucher.validate.entry;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.VoucherEntriesSummary;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

/**
 * 指定合理性校验:
 * 1、不存在现金科目，但主表项目录入有值
 * 2、不存在非现金非损益科目，但主表项目录入有值
 * 3、不存在非损益科目，但补充资料录入有值
 * 4、主表项目金额指定不平，补充资料金额指定不平
 *
 */
public class CashFlowSummaryValidator implements IVchEntriesSummaryValidator {

    private static final String CHECK_ALL = "2";

    @Override
    public boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
        VoucherEntriesSummary voucherEntriesSummary = vchExtDataEntityWrapper.getVoucherEntriesSummary();
        return !voucherContext.getVoucherOption().noVerifyBal() && (
            voucherEntriesSummary.isMainCfDesignated() || voucherEntriesSummary.isSuppCfDesignated());
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
        ValidateResult result = ValidateResult.create();

        VoucherEntriesSummary summary = vchExtDataEntityWrapper.getVoucherEntriesSummary();
        boolean mainCfDesignated = summary.isMainCfDesignated();
        if (mainCfDesignated) {
            // The isIgnoreMainCFItemCheck option suppresses the "no cash account" error but not
            // the balance checks that follow.
            if (!summary.isExistsCashAccount() && !voucherContext.getVoucherOption().isIgnoreMainCFItemCheck()) {
                return result.setErrorMsg(ResManager.loadKDString("不存在现金科目，但主表项目录入有值", "CashFlowSummaryValidator_0", GLApp.instance.oppluginModule()));
            }
            // Main-table items need at least one counterpart account, either non-cash
            // non-profit-and-loss or profit-and-loss.
            if (!summary.isExistsNotCachNotPlAccount() && !summary.isExistsPlAccount()) {
                return result.setErrorMsg(
                    ResManager.loadKDString("不存在非现金科目，但主表项目录入有值", "CashFlowSummaryValidator_3",
                        GLApp.instance.oppluginModule()));
            }
            // The cash accounts' debit total must equal the designated main amount. compareTo
            // ignores scale, so 100.00 and 100 count as equal.
            if (summary.getCashAccountDebitTotal().compareTo(summary.getDesiginatedMainAmt()) != 0) {
                return result.setErrorMsg(
                    ResManager.loadKDString("主表项目金额指定不平", "CashFlowSummaryValidator_1", GLApp.instance.oppluginModule()));
            }
            // Supplementary balance rule: net profit plus the designated supplementary amount must
            // equal the amount on activities. Example: 80 + 20 = 100 passes, while 80 + 10 against
            // 100 fails.
            if (summary.isSuppCfDesignated() || BigDecimal.ZERO.compareTo(summary.getDesiginatedSuppAmt()) != 0) {
                BigDecimal temp = summary.getNetProfit().add(summary.getDesiginatedSuppAmt());
                if (temp.compareTo(summary.getAmtOnActivities()) != 0) {
                    return result.setErrorMsg(
                        ResManager.loadKDString("补充资料金额指定不平", "CashFlowSummaryValidator_2", GLApp.instance.oppluginModule()));
                }
            }
        } else if (summary.isExistsPlAccount()) {
            // Without main-table designation, the presence of a profit-and-loss account still
            // triggers the supplementary balance rule. A non-profit-and-loss account is also
            // required, and it is checked only after the balance.
            BigDecimal temp = summary.getNetProfit().add(summary.getDesiginatedSuppAmt());
            if (temp.compareTo(summary.getAmtOnActivities()) != 0) {
                return result.setErrorMsg(
                    ResManager.loadKDString("补充资料金额指定不平", "CashFlowSummaryValidator_2", GLApp.instance.oppluginModule()));
            }
            if (!summary.isExistsNotCachNotPlAccount() && !summary.isExistsCashAccount()) {
                return result.setErrorMsg(ResManager.loadKDString("不存在非损益科目，但补充资料录入有值",
                    "CashFlowSummaryValidator_4", GLApp.instance.oppluginModule()));
            }
        } else if (summary.getDesiginatedSuppAmt().compareTo(BigDecimal.ZERO) != 0) {
            // Reached with no main-table designation and no profit-and-loss account, so any
            // nonzero supplementary amount cannot balance.
            return result.setErrorMsg(
                ResManager.loadKDString("补充资料金额指定不平", "CashFlowSummaryValidator_2", GLApp.instance.oppluginModule()));
        }
        return result;
    }

    private String getCashFlowValidateConfig(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
        return voucherContext.getCashFlowValidateConfigCache().get(vchExtDataEntityWrapper.getOrgId());
    }
}
