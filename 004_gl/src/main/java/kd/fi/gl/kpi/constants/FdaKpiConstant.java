/*
 * Report-type keys that FdaKpiWorkTask switches on to choose which KPI value query runs.
 */
package kd.fi.gl.kpi.constants;

public class FdaKpiConstant {
    // 财务指标 - 报表类型
    public static final String GL_BALANCESHEET = "gl_balancesheet";
    public static final String GL_SHOWINCOME = "gl_showincome";
    public static final String GL_CASHFLOWSTAT = "gl_cashflowstat";
    public static final String GL_TAXSHOW = "gl_taxshow";

}
