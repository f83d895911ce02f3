// Stand-in for the host platform (its other module, fi.bd): RateType, written from its callers.
package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Direct ("0") or indirect ("1") quotation; getValue is true for indirect. */
public enum RateType {
    DIRECT_RATE("0", false), INDIRECT_RATE("1", true);

    private final String strValue;
    private final boolean value;

    RateType(String strValue, boolean value) {
        this.strValue = strValue;
        this.value = value;
    }

    public String getStrValue() {
        return strValue;
    }

    public boolean getValue() {
        return value;
    }

    public static RateType getRateType(String strValue) {
        return INDIRECT_RATE.strValue.equals(strValue) ? INDIRECT_RATE : DIRECT_RATE;
    }

    public IRateCalculator getRateCalculator() {
        return new IRateCalculator() {
            private BigDecimal div(BigDecimal a, BigDecimal b, int precision) {
                return a == null || b == null || b.signum() == 0 ? BigDecimal.ZERO
                        : a.divide(b, precision, RoundingMode.HALF_UP);
            }

            private BigDecimal mul(BigDecimal a, BigDecimal b, int precision) {
                return a == null || b == null ? BigDecimal.ZERO : a.multiply(b).setScale(precision, RoundingMode.HALF_UP);
            }

            @Override
            public BigDecimal calRate(BigDecimal ori, BigDecimal loc, int precision) {
                return value ? div(ori, loc, precision) : div(loc, ori, precision);
            }

            @Override
            public BigDecimal calLocAmount(BigDecimal rate, BigDecimal ori, int precision) {
                return value ? div(ori, rate, precision) : mul(ori, rate, precision);
            }

            @Override
            public BigDecimal calOriAmount(BigDecimal rate, BigDecimal loc, int precision) {
                return value ? mul(loc, rate, precision) : div(loc, rate, precision);
            }
        };
    }
}
