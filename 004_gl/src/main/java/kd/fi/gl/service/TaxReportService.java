package kd.fi.gl.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

/**
 * The TaxReportService service the general ledger offers to other applications (implemented by TaxReportServiceImpl).
 */
public interface TaxReportService {

    Map<Long, List<BigDecimal>> getTaxReportAmount(long orgId, long orgViewId, long bookTypeId, long accTableId, long periodId, long[] taxProjectIds, String taxTypeFormId);

    List<Map<String, Object>> getTaxReportAmountByRule(List<Map<String, Object>> taxReportBeans, String taxTypeFormId) throws ParseException;
}
