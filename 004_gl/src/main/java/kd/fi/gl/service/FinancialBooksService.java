package kd.fi.gl.service;

import java.util.Map;

/**
 * The FinancialBooksService service the general ledger offers to other applications (implemented by FinancialBooksServiceImpl).
 */
public interface FinancialBooksService {

    String queryAccountBooks(Map<String, Object> map);
}
