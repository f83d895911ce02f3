/*
 * Declares how other applications obtain report item values and KPI results. getReportItemValues
 * takes org, book type, account table, period type and period ids plus an amount precision. getKpi
 * comes as three overloads: explicit ids, explicit ids with a child org set, or one string
 * parameter.
 */
package kd.fi.gl.service;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The FdaKpiService service the general ledger offers to other applications (implemented by FdaKpiServiceImpl).
 */
public interface FdaKpiService {

    Map<Long, Map<String, BigDecimal[]>> getReportItemValues(String reportTypeCode, Collection<Long> orgIds, Long orgViewId, Long acctBookTypeId, Long acctTableId, Long periodTypeId, Collection<Long> periodIds, int amtPrecision);

    String getKpi(Collection<Long> orgIds, Long orgViewId, Long bookTypeId, Long accTableId, Long periodTypeId, Long periodId, int amtprecision);

    String getKpi(Collection<Long> orgIds, Set<Long> childOrgSet, Long orgViewId, Long bookTypeId, Long accTableId, Long periodTypeId, Long periodId, int amtPrecision);

    String getKpi(String param);
}
