/*
 * Contract that every period-end service offers to callers who need to know which vouchers a
 * scheme produced and which accounts it may touch.
 */
package kd.fi.gl.finalprocess.service;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * Implemented by AbstractEndingProcessingService, which fills in all methods except the per-period
 * voucher lookup.
 */
public interface IEndingProcessingService {

    /**
     * 获取指定期间生成的凭证
     * @return
     */
    Set<Long> getVchOfSchemeOnPeriod(DynamicObject periodDyo);

    /**
     * 获取已生成的凭证数量
     *
     * @return
     */
    int getVchNumberHasGen();

    /**
     * 获取当前方案生成的凭证
     *
     * @return
     */
    Set<Long> getVchIDSet();

    /**
     * 获取当前可能存在跳过影响的科目范围
     *
     * @return
     */
    Set<Long> getAvailableAccountIDSet();


    /**
     * 获取分录转换信息
     *
     * @param prop 分录属性
     * @return
     */
    Map<String, Object> getRow2SchemeEntryColumnMap(PropertyKey prop);
}
