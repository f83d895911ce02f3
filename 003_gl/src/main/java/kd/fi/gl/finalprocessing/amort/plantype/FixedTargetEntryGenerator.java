/*
 * Target generator for the fixed plan type, keeping summed amounts at coefficient one.
 */
package kd.fi.gl.finalprocessing.amort.plantype;

import java.math.BigDecimal;

/**
 * @Description 固定方式目标分录生成器
 *
 */
public class FixedTargetEntryGenerator extends AbstractTargetEntryGenerator {
    @Override
    public BigDecimal getCoefficient() {
        return BigDecimal.ONE;
    }

}
