package kd.fi.gl.voucher.validate.entry.amountKey;

import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

/**
 * 分组汇总维度
 * 用于分组汇总时区分不同的维度
 */
public interface ISumKey {


    /**
     * 获取描述
     * @param vchExtDataEntityWrapper 单据扩展数据
     * @param voucherContext 凭证验证上下文
     * @return 描述
     */
    String getDescription(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext);
}
