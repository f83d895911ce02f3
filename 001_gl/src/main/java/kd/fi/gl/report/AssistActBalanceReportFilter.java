package kd.fi.gl.report;

import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 辅助余额表过滤插件
 */
public class AssistActBalanceReportFilter extends AbstractReportFormPlugin {

}
