/*
 * Declares an entity operation that adds nothing to the default operation behaviour.
 */
package kd.fi.gl.voucher.operate;

import kd.bos.entity.operate.DefaultEntityOperate;

public class CheckBreakPoint extends DefaultEntityOperate {
}
