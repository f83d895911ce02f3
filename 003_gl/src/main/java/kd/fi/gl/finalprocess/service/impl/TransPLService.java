/*
 * Service for profit-and-loss transfer schemes; like the exchange-rate service it only provides
 * its constant object and an empty per-period voucher set.
 */
package kd.fi.gl.finalprocess.service.impl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.finalprocess.constant.EndingProcessConstant;
import kd.fi.gl.finalprocess.constant.TransPLConstant;
import kd.fi.gl.finalprocess.info.scheme.AbstractEndingProcessScheme;
import kd.fi.gl.finalprocess.info.scheme.TransPLScheme;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;

/**
 * 损益结转服务
 *
 */
public class TransPLService extends AbstractEndingProcessingService {

    public TransPLService(TransPLScheme scheme) {
        super(scheme);
    }

    @Override
    protected EndingProcessConstant getEndingConstantInstance(AbstractEndingProcessScheme schemeInfo) {
        return new TransPLConstant();
    }

    /**
     * Returning an empty set makes the base checks treat every period as having no generated
     * voucher.
     */
    @Override
    public Set<Long> getVchOfSchemeOnPeriod(DynamicObject periodDyo) {
        // 暂不处理
        return new HashSet<>(8);
    }

}
