package kd.fi.gl.voucher.operate;

import kd.bos.entity.operate.DefaultEntityOperate;

/**
 * 凭证检查
 */
public class VoucherCheck extends DefaultEntityOperate {
}
