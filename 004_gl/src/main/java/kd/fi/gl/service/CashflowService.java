package kd.fi.gl.service;

import java.util.List;
import java.util.Map;

/**
 * The CashflowService service the general ledger offers to other applications (implemented by CashflowServiceImpl).
 */
public interface CashflowService {

    String getCashFlowAmount(String param);

    List<Map<String, Object>> getCashFlowAmount(long orgId, long bookTypeId, long periodId, long[] cfitemIds);

    List<Map<String, Object>> getCashFlowYearAmount(long orgId, long bookTypeId, long periodId, long[] cfitemIds);

    String getCashFlowAmountFromBCM(String param);
}
