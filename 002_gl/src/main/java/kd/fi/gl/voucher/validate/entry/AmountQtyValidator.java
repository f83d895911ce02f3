/*
 * Checks one voucher line's local amounts, original amounts, quantity and price together, and
 * returns the first failure as the error message of a ValidateResult. Both validate overloads run
 * the same chain in order: the all-zero check, the debit/credit exclusivity check, the must-input
 * amount rule, and then the unit, price and quantity checks in validateQty. The four-argument
 * overload hands off to the entry-based one when an entry wrapper is present; otherwise it reads
 * the same values from a row wrapper by column position. For accounts without quantity accounting,
 * stray unit, quantity and price are cleared on an entry, but rejected on a bare row.
 */
package kd.fi.gl.voucher.validate.entry;

import java.math.BigDecimal;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bd.consts.MeasureUnit;
import kd.fi.gl.common.VoucherSourceType;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.QuantityAmountCalculator;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.AccountWrapper;
import kd.fi.gl.voucher.validate.VchDynWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherOption;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

/**
 * 凭证联合校验原币金额、本位币金额、数量和单价
 */
public class AmountQtyValidator implements IVchEntryValidator {

    /**
     * Each step returns at the first error, and later steps rely on earlier ones; for example,
     * picking locAmt and oriAmt by direction only makes sense once the exclusivity check has
     * passed.
     */
    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
        VoucherContext voucherContext) {
        BigDecimal debitLocAmt = vchEntryWrapper.getDebitLocAmt();
        BigDecimal creditLocAmt = vchEntryWrapper.getCreditLocAmt();
        BigDecimal debitOriAmt = vchEntryWrapper.getDebitOriAmt();
        BigDecimal creditOriAmt = vchEntryWrapper.getCreditOriAmt();
        BigDecimal qty = vchEntryWrapper.getBigDecimal("quantity");
        ValidateResult result = ValidateResult.create();
        Optional<String> err = validateAllAmountAndQtyZero(debitLocAmt, creditLocAmt, debitOriAmt, creditOriAmt, qty);
        if (err.isPresent()) {
            return result.setErrorMsg(err.get());
        }
        // Only "1" selects the debit side; any other entrydc value, including null, is treated as
        // credit.
        boolean isDebit = "1".equals(vchEntryWrapper.getString("entrydc"));
        err = validateDebitCreditAmount(vchExtDataEntityWrapper, isDebit, debitLocAmt, creditLocAmt, debitOriAmt, creditOriAmt);
        if (err.isPresent()) {
            return result.setErrorMsg(err.get());
        }
        BigDecimal locAmt = isDebit ? debitLocAmt : creditLocAmt;
        BigDecimal oriAmt = isDebit ? debitOriAmt : creditOriAmt;

        err = validateAmountMustInput(vchExtDataEntityWrapper, locAmt, oriAmt);
        if (err.isPresent()) {
            return result.setErrorMsg(err.get());
        }

        AccountWrapper account = vchEntryWrapper.getAccount();
        BigDecimal price = vchEntryWrapper.getBigDecimal("price");
        Object unit = vchEntryWrapper.get("measureunit");
        DynamicObject currency = vchEntryWrapper.getDynamicObject("currency");

        // The currency's amount and price precisions are passed on to the quantity-price-amount
        // consistency check in validateQty.
        int amtPrecision = currency.getInt("amtprecision");
        int pricePrecision = currency.getInt("priceprecision");

        // With no unit, the unit precision is 0; a non-null unit is cast to DynamicObject on this
        // path.
        int unitPrecision = unit == null ? 0 : ((DynamicObject) unit).getInt("precision");

        err = validateQty(voucherContext, vchEntryWrapper, vchExtDataEntityWrapper, oriAmt, qty, price, unit, account.isQty(), amtPrecision, pricePrecision,
            account.getMeasureUnitGroupId(), unitPrecision);
        if (err.isPresent()) {
            return result.setErrorMsg(err.get());
        }
        return result;
    }

    /**
     * 借贷方不能同时有值；金额必录时原币有值本位币不能为零
     */
    private Optional<String> validateDebitCreditAmount(VchExtDataEntityWrapper vchExtDataEntityWrapper,
        boolean isDebit, BigDecimal debitLocAmt, BigDecimal creditLocAmt, BigDecimal debitOriAmt, BigDecimal creditOriAmt) {
        // This passes whenever at least one side has both local and original amounts at zero.
        // Example: debit local 100 with original 0, and credit local 0 with original 5, leaves
        // neither side fully zero, so it fails with "both sides have values".
        if ((debitLocAmt.signum() == 0 && debitOriAmt.signum() == 0)
            || (creditLocAmt.signum() == 0 && creditOriAmt.signum() == 0)) {
            // When amounts are must-input, the side chosen by direction may not carry an original
            // amount with a zero local amount. Example: credit direction, original 50 and local 0
            // is rejected.
            if (!vchExtDataEntityWrapper.isAmountNonMustInput()) {
                BigDecimal locAmt = isDebit ? debitLocAmt : creditLocAmt;
                BigDecimal oriAmt = isDebit ? debitOriAmt : creditOriAmt;
                if (oriAmt.signum() != 0 && locAmt.signum() == 0) {
                    return Optional.of(ResManager.loadKDString("不允许原币有值本位币为零", "AmountQtyValidator_2",
                        GLApp.instance.oppluginModule()));
                }
            }
            return Optional.empty();
        }
        return Optional.of(ResManager.loadKDString("借贷方都有值", "AmountQtyValidator_1", GLApp.instance.oppluginModule()));
    }

    private Optional<String> validateAmountMustInput(VchExtDataEntityWrapper vchExtDataEntityWrapper, BigDecimal locAmt,
        BigDecimal oriAmt) {
        boolean enableAmountMustInputValidate = isEnableAmountMustInputValidate(vchExtDataEntityWrapper);
        if (!enableAmountMustInputValidate) {// 冲销、非必录、期末处理凭证，不校验
            return Optional.empty();
        }
        if (vchExtDataEntityWrapper.isFinalProcessVch()) {
            if (locAmt.signum() == 0) {
                return Optional.of(ResManager.loadKDString("未勾选金额为0允许提交参数，请检查本位币是否录入", "AmountQtyValidator_7", GLApp.instance.oppluginModule()));
            }
        } else if (oriAmt.signum() == 0 && locAmt.signum() == 0) {
            return Optional.of(ResManager.loadKDString("未勾选金额为0允许提交参数，请检查本位币和原币是否录入", "AmountQtyValidator_8", GLApp.instance.oppluginModule()));
        }
        return Optional.empty();
    }

    /**
     * Returns true only when amounts are must-input, the voucher is not a reversal and it is not a
     * final-process voucher.
     */
    private boolean isEnableAmountMustInputValidate(VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        return !vchExtDataEntityWrapper.isAmountNonMustInput() && !vchExtDataEntityWrapper.getVchDynWrapper().isReverse() && !vchExtDataEntityWrapper.isFinalProcessVch();
    }

    private Optional<String> validateQty(VoucherContext voucherContext, VchEntryWrapper entryWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper, BigDecimal oriAmt,
        BigDecimal qty, BigDecimal price, Object unit, boolean isAccQty, int amtPrecision, int pricePrecision,
        long measureUnitGroupId, int unitPrecision) {
        // The unit arrives as a DynamicObject on the entry path or as a Long id on the row path,
        // and id 0 counts as no unit; any other type leaves existsUnit false and unitId 0.
        boolean existsUnit = false;
        long unitId = 0;
        if (unit instanceof DynamicObject) {
            existsUnit = true;
            unitId = ((DynamicObject) unit).getLong("id");
        } else if (unit instanceof Long) {
            existsUnit = (Long)unit != 0L;
            unitId = (Long)unit;
        }
        boolean existsQty = qty != null && qty.signum() != 0;
        boolean existsPrice = price != null && price.signum() != 0;

        if (isAccQty) {// 数量核算科目校验计量单位、单价和数量
            // On a quantity account, a quantity or price entered without a unit fails.
            if (!existsUnit && (existsQty || existsPrice)) {
                return Optional.of(
                    ResManager.loadKDString("未填写计量单位，请清除单价和数量", "AmountQtyValidator_4", GLApp.instance.oppluginModule()));
            }
            // A negative price is rejected only while VoucherOption.enablePriceCheck() is on; a
            // zero price is allowed.
            if (VoucherOption.enablePriceCheck() && price != null && price.compareTo(BigDecimal.ZERO) < 0) {
                return Optional.of(ResManager.loadKDString("单价不能为负数", "AmountQtyValidator_5", GLApp.instance.oppluginModule()));
            }
            // MeasureUnit.matchGroup decides whether unitId belongs to the account's unit group,
            // and that includes the unitId 0 case.
            if (!MeasureUnit.matchGroup(unitId, measureUnitGroupId)) {
                return Optional.of(
                    ResManager.loadKDString("录入的计量单位不在科目的计量单位分组内", "AmountQtyValidator_12",
                        GLApp.instance.oppluginModule()));
            }
            VchDynWrapper vchDynWrapper = vchExtDataEntityWrapper.getVchDynWrapper();
            // Orgs whose cached config says to ignore the check skip it. The last argument is true
            // for reversal vouchers and vouchers sourced from ending processing, and
            // QuantityAmountCalculator.consistencyCheck receives it.
            if (!voucherContext.getIgnoreQPAConsistencyCheckConfigCache().get(vchExtDataEntityWrapper.getOrgId())) {
                boolean consistencyCheck = QuantityAmountCalculator.consistencyCheck(qty, unitPrecision, price, pricePrecision,
                    oriAmt, amtPrecision,
                    vchDynWrapper.isReverse() || VoucherSourceType.fromEndingProcess(vchDynWrapper.getSourceType()));
                if (!consistencyCheck) {
                    return Optional.of(ResManager.loadKDString("数量*单价不等于借贷方发生额",
                        "AmountQtyValidator_6", GLApp.instance.oppluginModule()));
                }
            }
            // This check runs after the consistency check, so a mismatch is reported before
            // "quantity and price not entered".
            boolean qtyAndPriceZeroSubmitable = getQtyAndPriceZeroSubmitable(vchExtDataEntityWrapper.getOrgId(), qty, price);
            if (!qtyAndPriceZeroSubmitable) {
                return Optional.of(ResManager.loadKDString("未录数量和单价", "AmountQtyValidator_10", GLApp.instance.oppluginModule()));
            }
        } else {
            // On a non-quantity account, any quantity, price or unit is handled differently by
            // path. With an entry wrapper the four fields are reset and the line passes; without
            // one there is nothing to write to, so the line fails.
            if (existsQty || existsPrice || existsUnit) {
                if (entryWrapper == null) {
                    return Optional.of(ResManager.loadKDString("不包含数量核算，请清除计量单位、单价和数量", "AmountQtyValidator_9", GLApp.instance.oppluginModule()));
                }
                entryWrapper.set("measureunit", null);
                entryWrapper.set("measureunit_id", 0L);
                entryWrapper.set("quantity", BigDecimal.ZERO);
                entryWrapper.set("price", BigDecimal.ZERO);
            }
        }
        return Optional.empty();
    }

    @SuppressWarnings("Duplicates")
    private boolean getQtyAndPriceZeroSubmitable(long orgId, BigDecimal qty, BigDecimal price) {
        // When the per-org qtymustinput parameter is on (default off), quantity and price must
        // both be nonzero. Example: quantity 2 with price 0 fails. When the parameter is off, the
        // method always returns true.
        if (SystemParamHelper.getBooleanParam("qtymustinput", orgId, false)) {
            return qty != null && qty.signum() != 0 && price != null && price.signum() != 0;
        }
        return true;
    }

    /**
     * 有分录时按分录校验，否则按行数据校验
     */
    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper, VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext) {
        if (vchEntryWrapper != null) {
            return validate(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
        }
        // Same sequence as the entry path, but values come from the row wrapper by column position
        // instead of by field name.
        BigDecimal debitLocAmt = vchRowWrapper.getDebitLocAmt();
        BigDecimal creditLocAmt = vchRowWrapper.getCreditLocAmt();
        BigDecimal debitOriAmt = vchRowWrapper.getDebitOriAmt();
        BigDecimal creditOriAmt = vchRowWrapper.getCreditOriAmt();
        BigDecimal qty = vchRowWrapper.getBigDecimal(19);
        ValidateResult result = ValidateResult.create();
        Optional<String> err = validateAllAmountAndQtyZero(debitLocAmt, creditLocAmt, debitOriAmt, creditOriAmt, qty);
        if (err.isPresent()) {
            return result.setErrorMsg(err.get());
        }
        // The row direction "1" selects debit; any other value selects credit.
        boolean isDebit = "1".equals(vchRowWrapper.getDirection());
        err = validateDebitCreditAmount(vchExtDataEntityWrapper, isDebit, debitLocAmt, creditLocAmt, debitOriAmt, creditOriAmt);
        if (err.isPresent()) {
            return result.setErrorMsg(err.get());
        }
        BigDecimal locAmt = isDebit ? debitLocAmt : creditLocAmt;
        BigDecimal oriAmt = isDebit ? debitOriAmt : creditOriAmt;

        err = validateAmountMustInput(vchExtDataEntityWrapper, locAmt, oriAmt);
        if (err.isPresent()) {
            return result.setErrorMsg(err.get());
        }

        AccountWrapper account = vchRowWrapper.getAccount();
        BigDecimal price = vchRowWrapper.getBigDecimal(22);
        Object unit = vchRowWrapper.get(25);

        int amtPrecision = vchRowWrapper.getInt(30);
        int pricePrecision = vchRowWrapper.getInt(28);

        // Here the unit is parsed as a long from its string form; null or 0 gives precision 0
        // without reading the precision column.
        int unitPrecision = unit == null || Long.parseLong(unit.toString()) == 0 ? 0 : vchRowWrapper.getInt(32);

        // vchEntryWrapper is always null at this point because a non-null one returned at the top.
        // So validateQty reports an error for a non-quantity account instead of clearing the
        // fields.
        err = validateQty(voucherContext, vchEntryWrapper, vchExtDataEntityWrapper, oriAmt, qty, price, unit, account.isQty(), amtPrecision, pricePrecision,
            account.getMeasureUnitGroupId(), unitPrecision);
        if (err.isPresent()) {
            return result.setErrorMsg(err.get());
        }
        return result;
    }

    /**
     * 不允许金额和数量全部为零
     */
    private Optional<String> validateAllAmountAndQtyZero(BigDecimal debitLocAmt, BigDecimal creditLocAmt, BigDecimal debitOriAmt, BigDecimal creditOriAmt, BigDecimal qty) {
        // Fails only when all five values are zero. Example: quantity 3 with every amount at 0
        // passes.
        if (debitLocAmt.signum() == 0 && creditLocAmt.signum() == 0
            && debitOriAmt.signum() == 0 && creditOriAmt.signum() == 0 && qty.signum() == 0) {
            return Optional.of(ResManager.loadKDString("数量、原币金额、本位币金额不允许全部为零，请检查是否录入",
                "AmountQtyValidator_11", GLApp.instance.oppluginModule()));
        }
        return Optional.empty();
    }
}
