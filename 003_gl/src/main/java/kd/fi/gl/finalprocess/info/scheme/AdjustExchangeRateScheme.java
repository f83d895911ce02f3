/*
 * Scheme bound to the ADJUST field keys; the one-argument constructor passes 0 as the open period
 * id, and getEndingProcessType returns null.
 */
package kd.fi.gl.finalprocess.info.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.enums.FinalProcessCommonFieldKey;

public class AdjustExchangeRateScheme extends AbstractEndingProcessScheme{
    public AdjustExchangeRateScheme(DynamicObject schemeDyn, Long openPeriodID) {
        super(schemeDyn,FinalProcessCommonFieldKey.ADJUST, openPeriodID);
    }

    public AdjustExchangeRateScheme(DynamicObject schemeDyn) {
        super(schemeDyn,FinalProcessCommonFieldKey.ADJUST, 0L);
    }

    @Override
    public String getEndingProcessType() {
        return null;
    }
}
