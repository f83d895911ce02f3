/*
 * Defines the two ways of reversing a voucher entry, red (same debit/credit direction, negated
 * amounts) and blue (opposite direction, same amounts). Each constant bundles a stored code, a
 * setter that fills a new entry's direction, original and local amounts and quantity from a
 * WriteOffBalance, a localized operation name, and a direction check. validate runs that direction
 * check, then the local-amount, original-amount and quantity sign checks, and returns the first
 * error message or empty. get turns a stored code back into a constant.
 */
package kd.fi.gl.enums;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.common.WriteOffBalance;
import kd.fi.gl.util.GLApp;

/**
 * 凭证冲销类型，包括：红字冲销、蓝字冲销。
 */
public enum WriteOffTypeEnum {
    /**
     * 红字冲销。与原分录方向相同，金额为原金额的相反数。
     */
    RED("1",
            (bal, entry) -> {
                // Red keeps the source direction and negates every amount: a debit source ("1")
                // with oriBal 100 and locBal 700 gets entrydc "1", debitori -100, debitlocal -700
                // and creditlocal 0.
                entry.set("oriamount", bal.getOriBal().negate());
                entry.set("entrydc", bal.getSrcEntryDc());
                // Only "1" counts as debit here; any other direction value takes the credit
                // branch.
                if ("1".equals(bal.getSrcEntryDc())) {
                    entry.set("debitori", bal.getOriBal().negate());
                    entry.set("debitlocal", bal.getLocBal().negate());
                    entry.set("creditlocal", BigDecimal.ZERO);
                }
                else {
                    entry.set("creditori", bal.getOriBal().negate());
                    entry.set("creditlocal", bal.getLocBal().negate());
                    entry.set("debitlocal", BigDecimal.ZERO);
                }
                entry.set("quantity", bal.getQty().negate());
            },
            () -> ResManager.loadKDString("红字冲销", "WriteOffTypeEnum_0", GLApp.instance.commonModule()),
            (sv, rv) -> {
                // Red requires the reversing entry to share the source's entrydc; otherwise the
                // localized message is returned.
                if (!sv.getString("entrydc").equals(rv.getString("entrydc"))) {
                    return Optional.of(ResManager.loadKDString("红字冲销分录金额必须与被冲销分录金额借贷方向相同。",
                            "WriteOffTypeEnum_1", GLApp.instance.commonModule()));
                }
                return Optional.empty();
            }),
    /**
     * 蓝字冲销。与原分录方向相反，金额与原金额相同。
     */
    BLUE("2",
            (bal, entry) -> {
                entry.set("oriamount", bal.getOriBal());
                // Blue flips the direction: "1" becomes "-1" and any other value becomes "1", so a
                // credit source with oriBal 50 gets entrydc "1" and debitori 50.
                entry.set("entrydc", "1".equals(bal.getSrcEntryDc()) ? "-1" : "1");
                if ("1".equals(bal.getSrcEntryDc())) {
                    entry.set("creditori", bal.getOriBal());
                    entry.set("creditlocal", bal.getLocBal());
                    entry.set("debitlocal", BigDecimal.ZERO);
                }
                else {
                    entry.set("debitori", bal.getOriBal());
                    entry.set("debitlocal", bal.getLocBal());
                    entry.set("creditlocal", BigDecimal.ZERO);
                }
                entry.set("quantity", bal.getQty());
            },
            () -> ResManager.loadKDString("蓝字冲销", "WriteOffTypeEnum_2", GLApp.instance.commonModule()),
            (sv, rv) -> {
                // Blue fails when both entries share the same entrydc.
                if (sv.getString("entrydc").equals(rv.getString("entrydc"))) {
                    return Optional.of(ResManager.loadKDString("蓝字冲销分录金额必须与被冲销分录金额借贷方向相反。",
                            "WriteOffTypeEnum_3", GLApp.instance.commonModule()));
                }
                return Optional.empty();
            }),
    ;

    /**
     * Stored code matched by get.
     */
    private final String code;
    private final BiConsumer<WriteOffBalance, DynamicObject> entryAmountSetter;
    private final Supplier<String> operationNameGetter;
    /**
     * Per-type direction check, reached only through validate, which runs it before the amount
     * checks.
     */
    private final BiFunction<DynamicObject, DynamicObject, Optional<String>> dcValidator;

    WriteOffTypeEnum(String code, BiConsumer<WriteOffBalance, DynamicObject> entryAmountSetter, Supplier<String> operationNameGetter, BiFunction<DynamicObject, DynamicObject, Optional<String>> dcValidator) {
        this.code = code;
        this.entryAmountSetter = entryAmountSetter;
        this.operationNameGetter = operationNameGetter;
        this.dcValidator = dcValidator;
    }

    public String getCode() {
        return code;
    }

    public BiConsumer<WriteOffBalance, DynamicObject> getEntryAmountSetter() {
        return entryAmountSetter;
    }

    public Supplier<String> getOperationNameGetter() {
        return operationNameGetter;
    }

    private BiFunction<DynamicObject, DynamicObject, Optional<String>> getDcValidator() {
        return dcValidator;
    }

    /**
     * 校验凭证冲销分录。
     * @param sv 源分录，被冲销分录
     * @param rv 冲销生成的分录
     */
    public Optional<String> validate(DynamicObject sv, DynamicObject rv) {
        // 借贷方向
        Optional<String> error = this.getDcValidator().apply(sv, rv);
        // Each check returns early, so the caller sees only the first failure: direction, then
        // local amount, then original amount, then quantity.
        if (error.isPresent()) {
            return error;
        }

        // 本位币金额
        error = validateAmount("debitlocal", "creditlocal",
                ResManager.loadKDString("本位币金额", "WriteOffTypeEnum_4", GLApp.instance.commonModule()),
                sv, rv);
        if (error.isPresent()) {
            return error;
        }

        // 原币金额
        error = validateAmount("debitori", "creditori",
                ResManager.loadKDString("原币金额", "WriteOffTypeEnum_5", GLApp.instance.commonModule()),
                sv, rv);
        if (error.isPresent()) {
            return error;
        }

        // 数量
        return validateQty(sv, rv);
    }

    /**
     * Compares the signs of debit minus credit on source and reversing entry and fails only when
     * both nets are nonzero with the same sign. Example: source debitlocal 100, creditlocal 0
     * gives net +1; a red reversal with debitlocal -100 gives net -1, product -1, so it passes. If
     * either net is zero the product is 0 and nothing is reported.
     */
    private Optional<String> validateAmount(String drProp, String crProp, String propName, DynamicObject sv, DynamicObject rv) {
        BigDecimal sourceDr = sv.getBigDecimal(drProp);
        BigDecimal sourceCr = sv.getBigDecimal(crProp);
        BigDecimal reverseDr = rv.getBigDecimal(drProp);
        BigDecimal reverseCr = rv.getBigDecimal(crProp);
        if (sourceDr.subtract(sourceCr).signum() * reverseDr.subtract(reverseCr).signum() > 0) {
            // The sign word is "负" only when both debit and credit are zero or below; any positive
            // side gives "正".
            String sourceDc = (sourceDr.signum() <= 0 && sourceCr.signum() <= 0) ?
                    ResManager.loadKDString("负", "WriteOffTypeEnum_7", GLApp.instance.commonModule()) :
                    ResManager.loadKDString("正", "WriteOffTypeEnum_6", GLApp.instance.commonModule());
            String reverseDc = (reverseDr.signum() <= 0 && reverseCr.signum() <= 0) ?
                    ResManager.loadKDString("负", "WriteOffTypeEnum_7", GLApp.instance.commonModule()) :
                    ResManager.loadKDString("正", "WriteOffTypeEnum_6", GLApp.instance.commonModule());
            // Format arguments fill in the property name, the source sign word, the operation
            // name, the property name again and the reversing sign word.
            return Optional.of(String.format(ResManager.loadKDString("原凭证%1$s为%2$s，%3$s分录%4$s不允许为%5$s。",
                        "WriteOffTypeEnum_8", GLApp.instance.commonModule()),
                    propName, sourceDc, getOperationNameGetter().get(), propName, reverseDc));
        }
        return Optional.empty();
    }

    /**
     * Same direction needs opposite quantity signs, opposite direction needs matching signs; a
     * zero quantity on either side makes the product 0 and always passes. Example: red source qty
     * 5, reversal qty -5, same entrydc, product -1, passes.
     */
    private Optional<String> validateQty(DynamicObject sv, DynamicObject rv) {
        BigDecimal sourceQty = sv.getBigDecimal("quantity");
        BigDecimal reverseQty = rv.getBigDecimal("quantity");
        String sourceDc = sv.getString("entrydc");
        String reverseDc = rv.getString("entrydc");
        // 借贷方向相同时数量须反号，借贷方向相反时数量须同号
        if ((sourceDc.equals(reverseDc) && (sourceQty.signum() * reverseQty.signum()) > 0)
                || (!sourceDc.equals(reverseDc) && (sourceQty.signum() * reverseQty.signum()) < 0)) {
            // Only a positive quantity yields "正"; zero and negatives yield "负".
            String sourceSigns = (sourceQty.signum() > 0) ?
                    ResManager.loadKDString("正", "WriteOffTypeEnum_6", GLApp.instance.commonModule()) :
                    ResManager.loadKDString("负", "WriteOffTypeEnum_7", GLApp.instance.commonModule());
            String reverseSigns = (reverseQty.signum() > 0) ?
                    ResManager.loadKDString("正", "WriteOffTypeEnum_6", GLApp.instance.commonModule()) :
                    ResManager.loadKDString("负", "WriteOffTypeEnum_7", GLApp.instance.commonModule());
            return Optional.of(String.format(ResManager.loadKDString("原凭证数量为%1$s，%2$s分录数量不允许为%3$s。",
                        "WriteOffTypeEnum_9", GLApp.instance.commonModule()),
                    sourceSigns, getOperationNameGetter().get(), reverseSigns, reverseDc));
        }
        return Optional.empty();
    }

    /**
     * Scans the constants in declaration order; an unknown or null code falls back to RED.
     */
    public static WriteOffTypeEnum get(String code) {
        return Arrays.stream(values()).
                filter(x -> x.getCode().equals(code)).
                findFirst().
                orElse(RED);
    }
}
