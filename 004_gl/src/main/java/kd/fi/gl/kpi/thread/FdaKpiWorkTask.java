/*
 * Computes one financial KPI report's values as a Callable. The task captures organization, book
 * type, account table and period ids plus amount precision. doTask dispatches on the report type
 * to the matching FdaFinancialKpiGetValueHelp query and returns its key-to-amount map. Balance
 * sheet, income and cash flow types are handled, and any other type yields an empty map.
 */
package kd.fi.gl.kpi.thread;

import static kd.fi.gl.kpi.constants.FdaKpiConstant.GL_BALANCESHEET;
import static kd.fi.gl.kpi.constants.FdaKpiConstant.GL_CASHFLOWSTAT;
import static kd.fi.gl.kpi.constants.FdaKpiConstant.GL_SHOWINCOME;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.fi.gl.service.FdaFinancialKpiGetValueHelp;

public class FdaKpiWorkTask implements Callable {

    private List<Long> orgIds;
    private Set<Long> childOrgSet;
    private Long orgViewId;
    private Long bookTypeId;
    private Long accTableId;
    private Long periodTypeId;
    private Long periodId;
    private String reportType;
    int amtprecision;


    public FdaKpiWorkTask(Collection<Long> orgIds, Set<Long> childOrgSet, Long orgViewId, Long bookTypeId,
                          Long accTableId, Long periodTypeId, Long periodId, String reportType, int amtprecision) {
        // The org ids are copied into a new list, so later changes to the caller's collection do
        // not reach the task; null stays null.
        this.orgIds = orgIds == null ? null : new ArrayList(orgIds);
        this.childOrgSet = childOrgSet;
        this.orgViewId = orgViewId;
        this.bookTypeId = bookTypeId;
        this.accTableId = accTableId;
        this.periodTypeId = periodTypeId;
        this.periodId = periodId;
        this.reportType = reportType;
        this.amtprecision = amtprecision;
    }

    @Override
    public Map<String, BigDecimal> call() throws Exception {
        Map<String, BigDecimal> resultMap = doTask();
        return resultMap;
    }

    public Map<String, BigDecimal> doTask() {
        Map<String, BigDecimal> map = new HashMap<>();
        // reportType must be non-null, because switching on a null String throws
        // NullPointerException.
        switch (reportType) {
            case GL_BALANCESHEET:
                // The empty map is passed in and the helper's return value replaces it, so the
                // result is exactly what the helper returns.
                map = FdaFinancialKpiGetValueHelp.getBalanceValue(orgIds, childOrgSet, orgViewId,bookTypeId, accTableId, periodTypeId, periodId, amtprecision, map);
                break;
            case GL_SHOWINCOME:
                map = FdaFinancialKpiGetValueHelp.getIncomeValue(orgIds, childOrgSet, orgViewId,bookTypeId, accTableId, periodTypeId, periodId, amtprecision, map,true);
                break;
            case GL_CASHFLOWSTAT:
                map = FdaFinancialKpiGetValueHelp.getCashFlowStatValue(orgIds, childOrgSet, orgViewId,bookTypeId, accTableId, periodTypeId, periodId, amtprecision, map);
                break;
            // Unmatched types, including the tax report key, return the empty map created above.
            default:break;
        }
        return map;
    }
}
