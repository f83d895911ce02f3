/*
 * Typed reads of three header fields through DynWrapper's getters: period id, source type and the
 * reversal flag.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.wrap.DynWrapper;

/**
 * 凭证单头包装
 */
public class VchDynWrapper extends DynWrapper {

    public VchDynWrapper(DynamicObject vch) {
        super(vch);
    }

    public long getPeriodId() {
        return getLong("period_id");
    }

    public String getSourceType() {
        return getString("sourcetype");
    }

    public boolean isReverse() {
        return getBoolean("isreverse");
    }
}
