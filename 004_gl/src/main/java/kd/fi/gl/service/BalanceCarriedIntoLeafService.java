package kd.fi.gl.service;

import java.util.List;
import java.util.Map;

/**
 * The BalanceCarriedIntoLeafService service the general ledger offers to other applications (implemented by BalanceCarriedIntoLeafServiceImpl).
 */
public interface BalanceCarriedIntoLeafService {

    String update(List<Map<String, Object>> params) throws Exception;
}
