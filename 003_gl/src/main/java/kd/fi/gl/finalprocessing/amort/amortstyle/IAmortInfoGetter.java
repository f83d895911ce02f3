/*
 * Contract for computing an amortisation run's current and total amounts.
 */
package kd.fi.gl.finalprocessing.amort.amortstyle;

import kd.fi.gl.finalprocess.info.AmountInfo;

public interface IAmortInfoGetter {

    AmountInfo calAmountForNow();
    AmountInfo calAmountForTotal();
    boolean isLastPeriod();
}
