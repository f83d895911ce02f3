package kd.fi.gl.service;

import java.util.HashMap;

/**
 * The CashFlowInitService service the general ledger offers to other applications (implemented by CashFlowInitServiceImpl).
 */
public interface CashFlowInitService {

    HashMap<String, Object> batchInit(String opKey, String orgs, long bookTypeId);
}
