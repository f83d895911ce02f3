// Stand-in for the host platform (its other module, fi.bd): IRateCalculator, written from its callers.
package kd.fi.bd.rate;

import java.math.BigDecimal;

/** Converts amounts by a rate of one rate type (direct: local = original * rate; indirect: local = original / rate). */
public interface IRateCalculator {
    BigDecimal calRate(BigDecimal oriAmount, BigDecimal locAmount, int precision);

    BigDecimal calLocAmount(BigDecimal rate, BigDecimal oriAmount, int precision);

    BigDecimal calOriAmount(BigDecimal rate, BigDecimal locAmount, int precision);
}
