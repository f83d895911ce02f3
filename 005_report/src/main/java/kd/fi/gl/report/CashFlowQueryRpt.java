/*
 * Passes the report filter and parameters, tagged with the key gl_rpt_cashflow, into a
 * CashFlowParallelQuery and returns the data set its execute builds.
 */
package kd.fi.gl.report;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.report.cashflow.CashFlowParallelQuery;

/**
 * 现金流量表的取数：按报表过滤条件从现金流量数据(gl_cashflow)、科目余额和凭证计算各项目的本期及本年金额
 */
public class CashFlowQueryRpt extends AbstractReportListDataPlugin {
    public DataSet query(ReportQueryParam param, Object o) {
        return new CashFlowParallelQuery(new CashFlowQueryParam(param.getFilter(), "gl_rpt_cashflow", param)).execute();
    }
}
