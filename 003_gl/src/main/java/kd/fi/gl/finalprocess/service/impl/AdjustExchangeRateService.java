/*
 * Service for exchange-rate adjustment schemes; it plugs its own constant object into the base
 * class and reports no per-period vouchers.
 */
package kd.fi.gl.finalprocess.service.impl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.finalprocess.constant.AdjustExchangeRateConstant;
import kd.fi.gl.finalprocess.constant.EndingProcessConstant;
import kd.fi.gl.finalprocess.info.scheme.AbstractEndingProcessScheme;
import kd.fi.gl.finalprocess.info.scheme.AdjustExchangeRateScheme;
import kd.fi.gl.finalprocess.service.AbstractEndingProcessingService;

/**
 * 汇率调整服务
 *
 */
public class AdjustExchangeRateService extends AbstractEndingProcessingService {

    public AdjustExchangeRateService(AdjustExchangeRateScheme scheme) {
        super(scheme);
    }

    @Override
    protected EndingProcessConstant getEndingConstantInstance(AbstractEndingProcessScheme schemeInfo) {
        // Ignores the scheme argument; a new constant object is built each time the base
        // constructor asks.
        return new AdjustExchangeRateConstant();
    }

    @Override
    public Set<Long> getVchOfSchemeOnPeriod(DynamicObject periodDyo) {
        // Always empty, so the base period checks report that no voucher was generated for any
        // period.
        return new HashSet<>(8);
    }


}
