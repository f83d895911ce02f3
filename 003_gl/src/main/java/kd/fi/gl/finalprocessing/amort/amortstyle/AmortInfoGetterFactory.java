/*
 * Maps an amortisation style to a new getter; average and fixed styles use the base behaviour
 * unchanged.
 */
package kd.fi.gl.finalprocessing.amort.amortstyle;

import kd.bos.exception.KDBizException;
import kd.fi.gl.enums.AmortStyle;

public class AmortInfoGetterFactory {

    public static AbstractAmortInfoGetter get(AmortStyle amortStyle) {
        // A null style throws NullPointerException on the switch; unlisted values raise a business
        // exception.
        switch (amortStyle) {
            case DATE:
                return new DateStyleInfoGetter();
            case FIXED:
                return new FixedtStyleInfoGetter();
            case AVERAGE:
                return new AverageStyleInfoGetter();
            case CUSTOME:
                return new CustomStyleInfoGetter();
            default:
                throw new KDBizException("unsupport amort style");
        }
    }


}
