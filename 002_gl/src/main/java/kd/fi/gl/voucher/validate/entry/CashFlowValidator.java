/*
 * Checks the cash flow items on one voucher entry and returns the first failure as the error
 * message of a ValidateResult; an empty result means every check passed. The checks run in a fixed
 * order: the main item and the supplementary item themselves, then their amounts, then the account
 * rules, the ledger's cash flow start period, budget accounts and finally the main item's assist
 * group. The entry overload reads everything through VchEntryWrapper. The row overload hands off
 * to it whenever an entry wrapper is given, and otherwise repeats the same checks on the raw row.
 * Both read the ledger, period and suppstatus from the voucher wrapper held by extEntity.
 */
package kd.fi.gl.voucher.validate.entry;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.AccountWrapper;
import kd.fi.gl.voucher.validate.VchDynWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;
import kd.fi.gl.wrap.DynWrapper;

/**
 * 现金流量项目的校验策略
 */
public class CashFlowValidator implements IVchEntryValidator {

    /**
     * Each failing check returns at once, so an entry gets at most one message and the order of
     * the checks decides which one is reported.
     */
    @Override
    public ValidateResult validate(VchExtDataEntityWrapper extEntity, VchEntryWrapper entryEntity, VoucherContext context) {
        ValidateResult validateResult = ValidateResult.create();

        // A null main item means none was entered. The item checks below are then skipped, but the
        // amount check further down still applies to it.
        DynWrapper mainCfItem = entryEntity.getMainCfItem();
        if (mainCfItem != null) {
            // 主表项目禁用校验
            if (!mainCfItem.getBoolean("enable")) {
                return validateResult
                    .setErrorMsg(ResManager.loadKDString("主表项目已禁用", "CashFlowValidator_0", GLApp.instance.oppluginModule()));
            }
            // 主表项目非明细校验
            if (!mainCfItem.getBoolean("isleaf")) {
                return validateResult
                    .setErrorMsg(ResManager.loadKDString("主表项目非明细", "CashFlowValidator_5", GLApp.instance.oppluginModule()));
            }
            // 主表方向错误校验
            if ("b".equals(mainCfItem.getString("direction"))) {
                return validateResult
                    .setErrorMsg(ResManager.loadKDString("主表项目方向为流入流出", "CashFlowValidator_7", GLApp.instance.oppluginModule()));
            }
        }

        // The supplementary item goes through the same enable and leaf checks as the main item,
        // plus two checks of its own below.
        DynWrapper supCfItem = entryEntity.getSuppCfItem();
        if (supCfItem != null) {
            // 附表项目禁用校验
            if (!supCfItem.getBoolean("enable")) {
                return validateResult
                    .setErrorMsg(ResManager.loadKDString("附表项目已禁用", "CashFlowValidator_1", GLApp.instance.oppluginModule()));
            }
            // 附表项目非明细校验
            if (!supCfItem.getBoolean("isleaf")) {
                return validateResult
                    .setErrorMsg(ResManager.loadKDString("附表项目非明细", "CashFlowValidator_6", GLApp.instance.oppluginModule()));
            }
            // 附表为净利润
            if (supCfItem.getBoolean("isprefit")) {
                return validateResult
                    .setErrorMsg(ResManager.loadKDString("附表项目为净利润", "CashFlowValidator_10", GLApp.instance.oppluginModule()));
            }
            // 附表为指定主表项目
            if ("1".equals(supCfItem.getString("type"))) {
                return validateResult
                    .setErrorMsg(ResManager.loadKDString("补充资料不允许指定主表项目，请正确指定后再试", "CashFlowValidator_14", GLApp.instance.oppluginModule()));
            }
        }

        // 未录入项目时，对应金额必须为0
        if (mainCfItem == null && BigDecimal.ZERO.compareTo(entryEntity.getMainCfAmt()) != 0) {
            return validateResult.setErrorMsg(ResManager.loadKDString("未录入主表项目，但对应金额不为0", "CashFlowValidator_2", GLApp.instance.oppluginModule()));
        }

        if (supCfItem == null && BigDecimal.ZERO.compareTo(entryEntity.getSuppCfAmt()) != 0) {
            return validateResult.setErrorMsg(ResManager.loadKDString("未录入补充资料，但对应金额不为0", "CashFlowValidator_3", GLApp.instance.oppluginModule()));
        }

        // The account is dereferenced without a null check, so every entry reaching this point
        // must carry an account.
        AccountWrapper account = entryEntity.getAccount();
        VchDynWrapper vchWrapper = extEntity.getVchDynWrapper();

        // 现金科目不允许指定现金流量项目
        if (account.isCash() && ((mainCfItem != null) || (supCfItem != null)) && (!extEntity.isLocalSet())) {
            return validateResult
                .setErrorMsg(ResManager.loadKDString("现金科目，不允许指定现金流量项目", "CashFlowValidator_4", GLApp.instance.oppluginModule()));
        }

        // 非现金科目不允许指定主表项目
        if (extEntity.isLocalSet() && mainCfItem != null && !account.isCash()) {
            return validateResult
                .setErrorMsg(ResManager.loadKDString("非现金科目，不允许指定主表项目。", "CashFlowValidator_12", GLApp.instance.oppluginModule()));
        }

        // 非现金、非损益科目不允许指定补充资料
        if (extEntity.isLocalSet() && supCfItem != null && !(account.isCash() || account.isPl() || "c".equals(vchWrapper.getString("suppstatus")))) {
            return validateResult.setErrorMsg(ResManager.loadKDString("非现金、非损益科目，不允许指定补充资料。", "CashFlowValidator_13", GLApp.instance.oppluginModule()));
        }

        // 现金流量启用期间校验
        if (!CashFlowItemHelper.permitDesignCashflow(vchWrapper.getDyn().getLong("book_id"), vchWrapper.getLong("period_id"))
            && ((mainCfItem != null) || (supCfItem != null))) {
            return validateResult.setErrorMsg(ResManager.loadKDString("账簿未设置现金流量启用期间或现金流量启用期间大于凭证所属会计期间，不允许录入现金流量。", "CashFlowValidator_9",
                    GLApp.instance.oppluginModule()));
        }

        // 预算科目现金流量项目校验
        if (AccountType.isBudgetProp(account.getAccountType()) && ((mainCfItem != null) || (supCfItem != null))) {
            return validateResult.setErrorMsg(ResManager.loadKDString("预算科目，不允许指定现金流量项目", "CashFlowValidator_8", GLApp.instance.oppluginModule()));
        }

        // 当影响主表的现金流量项目为无核算维度，主表现金流量辅助核算维度字段不允许输入值
        if (mainCfItem != null && !mainCfItem.getBoolean("isassist") && entryEntity.getLong("maincfassgrp_id") > 0) {
            return validateResult
                .setErrorMsg(ResManager.loadKDString("主表项目无核算维度，但是凭证录入了主表项目核算维度。", "CashFlowValidator_11", GLApp.instance.oppluginModule()));
        }

        return validateResult;
    }

    /**
     * Used when the entry wrapper may be absent. A non-null entryEntity goes straight to the entry
     * overload, and rowEntry is then not read.
     */
    @Override
    public ValidateResult validate(VchExtDataEntityWrapper extEntity, VchEntryWrapper entryEntity, VoucherRowWrapper rowEntry, VoucherContext context) {

        if (entryEntity != null) {
            return validate(extEntity, entryEntity, context);
        }

        ValidateResult validateResult = ValidateResult.create();

        // From here on the items are plain DynamicObjects taken from the row, but they are checked
        // with the same field names and message keys as in the entry overload.
        DynamicObject mainCfItem = rowEntry.getMainCfItem();

        if (mainCfItem != null) {
            // 主表项目禁用校验
            if (!mainCfItem.getBoolean("enable")) {
                return validateResult
                    .setErrorMsg(ResManager.loadKDString("主表项目已禁用", "CashFlowValidator_0", GLApp.instance.oppluginModule()));
            }
            // 主表项目非明细校验
            if (!mainCfItem.getBoolean("isleaf")) {
                return validateResult
                    .setErrorMsg(ResManager.loadKDString("主表项目非明细", "CashFlowValidator_5", GLApp.instance.oppluginModule()));
            }
            // 主表方向错误校验
            if ("b".equals(mainCfItem.getString("direction"))) {
                return validateResult
                    .setErrorMsg(ResManager.loadKDString("主表项目方向为流入流出", "CashFlowValidator_7", GLApp.instance.oppluginModule()));
            }
        }

        DynamicObject supCfItem = rowEntry.getSuppCfItem();
        if (supCfItem != null) {
            // 附表项目禁用校验
            if (!supCfItem.getBoolean("enable")) {
                return validateResult
                    .setErrorMsg(ResManager.loadKDString("附表项目已禁用", "CashFlowValidator_1", GLApp.instance.oppluginModule()));
            }
            // 附表项目非明细校验
            if (!supCfItem.getBoolean("isleaf")) {
                return validateResult
                    .setErrorMsg(ResManager.loadKDString("附表项目非明细", "CashFlowValidator_6", GLApp.instance.oppluginModule()));
            }
            // 附表为净利润
            if (supCfItem.getBoolean("isprefit")) {
                return validateResult
                    .setErrorMsg(ResManager.loadKDString("附表项目为净利润", "CashFlowValidator_10", GLApp.instance.oppluginModule()));
            }
            // 附表为指定主表项目
            if ("1".equals(supCfItem.getString("type"))) {
                return validateResult
                    .setErrorMsg(ResManager.loadKDString("补充资料不允许指定主表项目，请正确指定后再试", "CashFlowValidator_14", GLApp.instance.oppluginModule()));
            }
        }

        // 未录入项目时，对应金额必须为0
        if (mainCfItem == null && BigDecimal.ZERO.compareTo(rowEntry.getMainCfAmt()) != 0) {
            return validateResult.setErrorMsg(ResManager.loadKDString("未录入主表项目，但对应金额不为0", "CashFlowValidator_2", GLApp.instance.oppluginModule()));
        }

        if (supCfItem == null && BigDecimal.ZERO.compareTo(rowEntry.getSuppCfAmt()) != 0) {
            return validateResult.setErrorMsg(ResManager.loadKDString("未录入补充资料，但对应金额不为0", "CashFlowValidator_3", GLApp.instance.oppluginModule()));
        }

        // rowEntry must supply an account, since it is dereferenced below.
        AccountWrapper account = rowEntry.getAccount();
        VchDynWrapper vchWrapper = extEntity.getVchDynWrapper();

        // 现金科目不允许指定现金流量项目
        if (account.isCash() && ((mainCfItem != null) || (supCfItem != null)) && (!extEntity.isLocalSet())) {
            return validateResult
                .setErrorMsg(ResManager.loadKDString("现金科目，不允许指定现金流量项目", "CashFlowValidator_4", GLApp.instance.oppluginModule()));
        }

        // 非现金科目不允许指定主表项目
        if (extEntity.isLocalSet() && mainCfItem != null && !account.isCash()) {
            return validateResult
                .setErrorMsg(ResManager.loadKDString("非现金科目，不允许指定主表项目。", "CashFlowValidator_12", GLApp.instance.oppluginModule()));
        }

        // 非现金、非损益科目不允许指定补充资料
        if (extEntity.isLocalSet() && supCfItem != null && !(account.isCash() || account.isPl() || "c".equals(vchWrapper.getString("suppstatus")))) {
            return validateResult.setErrorMsg(ResManager.loadKDString("非现金、非损益科目，不允许指定补充资料。", "CashFlowValidator_13", GLApp.instance.oppluginModule()));
        }

        // 现金流量启用期间校验
        if (!CashFlowItemHelper.permitDesignCashflow(vchWrapper.getDyn().getLong("book_id"), vchWrapper.getLong("period_id"))
            && ((mainCfItem != null) || (supCfItem != null))) {
            return validateResult.setErrorMsg(ResManager.loadKDString("账簿未设置现金流量启用期间或现金流量启用期间大于凭证所属会计期间，不允许录入现金流量", "CashFlowValidator_9",
                    GLApp.instance.oppluginModule()));
        }

        // 预算科目现金流量项目校验
        if (AccountType.isBudgetProp(account.getAccountType()) && ((mainCfItem != null) || (supCfItem != null))) {
            return validateResult.setErrorMsg(ResManager.loadKDString("预算科目，不允许指定现金流量项目", "CashFlowValidator_8", GLApp.instance.oppluginModule()));
        }

        // 当影响主表的现金流量项目为无核算维度，主表现金流量辅助核算维度字段不允许输入值
        if (mainCfItem != null && !mainCfItem.getBoolean("isassist") && rowEntry.getRow().getLong("entries.maincfassgrp") > 0) {
            return validateResult
                .setErrorMsg(ResManager.loadKDString("主表项目无核算维度，但是凭证录入了主表项目核算维度。", "CashFlowValidator_11", GLApp.instance.oppluginModule()));
        }

        // Reached only when no check fired, so the result carries no error message.
        return validateResult;

    }

}
