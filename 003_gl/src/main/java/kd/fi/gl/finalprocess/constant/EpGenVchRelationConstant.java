/*
 * Names the gl_voucherrelation fields that link generated vouchers to their source, and codes the
 * source types held in its type field.
 */
package kd.fi.gl.finalprocess.constant;

import kd.fi.gl.finalprocess.info.scheme.AbstractEndingProcessScheme;
import kd.fi.gl.finalprocess.info.scheme.AutoTransScheme;
import kd.fi.gl.finalprocess.info.scheme.VchAmortScheme;

public class EpGenVchRelationConstant {

    public static final String Entity = "gl_voucherrelation";
    public static final String Key_SourceType = "type";
    public static final String Key_Period = "period";
    public static final String Key_SourceBillID = "srcentity";
    public static final String Key_TargetBillID = "targentity";

    public enum SourceType {
        AutoTrans("2"),
        PLTrans("3"),
        AdjustExRate("4"),
        VchAmort("5"),
        none("-1");
        public final String key;

        SourceType(String key) {
            this.key = key;
        }

        public static SourceType getEnum(AbstractEndingProcessScheme schemeInfo) {
            // Chooses by the scheme's runtime class: AutoTransScheme gives AutoTrans ("2") and
            // VchAmortScheme gives VchAmort ("5"). Any other scheme gives none, and so does null,
            // because instanceof is false for null.
            if (schemeInfo instanceof AutoTransScheme)
                return AutoTrans;
            else if (schemeInfo instanceof VchAmortScheme)
                return VchAmort;
            return none;
        }

    }

}
