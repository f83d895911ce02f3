/*
 * Scheme built from a scheme record and an opened period, passing the voucher-amortization field
 * key to the shared base. It reads the amortization style from the record once and exposes the
 * record's amortization-record entries.
 */
package kd.fi.gl.finalprocess.info.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.gl.enums.FinalProcessCommonFieldKey;
import kd.fi.gl.finalprocess.constant.AmortStyle;
import kd.fi.gl.finalprocess.constant.VchAmortConstant;

/**
 * 凭证摊销方案模型
 */
public class VchAmortScheme extends AbstractEndingProcessScheme{
    private final AmortStyle amortStyle;

    public VchAmortScheme() {
        // With no record, amortStyle stays null and the period defaults to 0.
        this(null,0L);
    }

    public VchAmortScheme(DynamicObject schemeDyn) {
        this(schemeDyn,0L);
    }

    public VchAmortScheme(DynamicObject schemeDyn, Long openedPeriod) {
        super(schemeDyn, FinalProcessCommonFieldKey.VOUCHERAMORT, openedPeriod);
        this.amortStyle = schemeDyn != null ? AmortStyle.getTypeEnum(schemeDyn.getString(VchAmortConstant.Key_Amort_Style.toString())) : null;
    }

    @Override
    public String getEndingProcessType() {
        return "gl_voucheramortacheme";
    }

    public DynamicObjectCollection getAmortRecordDyoCollection(){
        // Reads the entry collection from the base's data entity, under a key that
        // VchAmortConstant derives from this scheme.
        return getDataEntity().getDynamicObjectCollection(VchAmortConstant.getKeyAmortRecord(this));
    }

    public AmortStyle getAmortStyle() {
        return amortStyle;
    }
}
