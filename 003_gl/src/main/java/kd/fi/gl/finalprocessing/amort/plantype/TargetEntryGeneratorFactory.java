/*
 * Maps each supported plan type to a new target generator: FIXED, ENDLOCAL and VOUCHER each get
 * their own subclass, and any other value throws KDBizException. A null plan type fails at the
 * switch.
 */
package kd.fi.gl.finalprocessing.amort.plantype;

import kd.bos.exception.KDBizException;
import kd.fi.gl.enums.PlanType;
import kd.fi.gl.voucher.carryover.genentry.IEntryGenerator;

/**
 * @Description 目标分录生成器工厂
 *
 */
public class TargetEntryGeneratorFactory {
    public static IEntryGenerator get(PlanType planType) {
        switch (planType) {
            case FIXED:
                return new FixedTargetEntryGenerator();
            case ENDLOCAL:
                return new EndLocalTargetEntryGenerator();
            case VOUCHER:
                return new VouchernoTargetEntryGenerator();
            default:
                throw new KDBizException("unsupport plantype");
        }
    }
}
