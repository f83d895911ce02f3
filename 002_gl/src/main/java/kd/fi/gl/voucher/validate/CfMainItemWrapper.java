/*
 * Adds nothing to ItemWrapper; a cash flow main item gets the same dimension collections as an
 * account.
 */
package kd.fi.gl.voucher.validate;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 现金流量主表项目包装
 */
public class CfMainItemWrapper extends ItemWrapper {

    public CfMainItemWrapper(DynamicObject cfItem) {
        super(cfItem);
    }
}
