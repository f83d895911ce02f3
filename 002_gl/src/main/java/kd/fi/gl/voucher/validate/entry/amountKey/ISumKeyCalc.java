package kd.fi.gl.voucher.validate.entry.amountKey;

import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

/**
 * 分组汇总维度计算器
 * @param <K> 所生成的维度key类型
 */
public interface ISumKeyCalc<K extends ISumKey> {

    /**
     * 维度计算
     * @param entryWrapper 分录
     * @param vchExtDataEntityWrapper 单据扩展数据
     * @return 维度
     */
    K calc(VchEntryWrapper entryWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper);

    /**
     * 维度计算
     * @param vchRowWrapper 凭证平台接口行数据
     * @param vchExtDataEntityWrapper 单据扩展数据
     * @return 维度
     */
    K calc(VoucherRowWrapper vchRowWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper);
}
