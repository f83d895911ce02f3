/*
 * Batch-initialises cash flow for an operation key, organisations and book type by passing them to
 * the executor and returning its result map.
 */
package kd.fi.gl.service;

import java.util.HashMap;

import kd.fi.gl.cashflow.CashFlowInitExecutor;

/**
 * 批量处理现金流量初始化
 */
public class CashFlowInitServiceImpl implements CashFlowInitService {
    @Override
    public HashMap<String, Object> batchInit(String opKey, String orgs, long bookTypeId) {
        HashMap<String, Object> result = CashFlowInitExecutor.batchInit(opKey, orgs, bookTypeId);
        return result;
    }
}
