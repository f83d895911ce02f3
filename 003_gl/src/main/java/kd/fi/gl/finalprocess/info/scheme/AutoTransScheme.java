/*
 * Automatic-transfer scheme using the AUTOTRANS field keys, with type gl_autotrans; the
 * no-argument constructor passes a null record, so no account book is loaded.
 */
package kd.fi.gl.finalprocess.info.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.enums.AutoTransAmtTypeEnum;
import kd.fi.gl.enums.FinalProcessCommonFieldKey;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;

public class AutoTransScheme extends AbstractEndingProcessScheme {
    public AutoTransScheme(final DynamicObject schemeDyn, Long openPeriodID) {
        super(schemeDyn, FinalProcessCommonFieldKey.AUTOTRANS, openPeriodID);
    }
    public AutoTransScheme(final DynamicObject schemeDyn) {
        super(schemeDyn, FinalProcessCommonFieldKey.AUTOTRANS,0L);
    }

    public AutoTransScheme() {
        super((DynamicObject) null, FinalProcessCommonFieldKey.AUTOTRANS,0L);
    }

    @Override
    public String getEndingProcessType() {
        return "gl_autotrans";
    }

    public AutoTransAmtTypeEnum getAmtFromType(int rowAt) {
        // Rebuilds a DynamicEntry from the scheme on every call and reads the amount-source value
        // at zero-based row rowAt, which must be an AutoTransAmtTypeEnum; an index outside the
        // rows throws IndexOutOfBoundsException.
        return (AutoTransAmtTypeEnum) ((DynamicEntryRow) (super.getDynamicEntry(AutoTransConstant.Entry_AMT_FROM).getRowList().get(rowAt))).getProperty(AutoTransConstant.Entry_AMT_FROM);
    }
}
