// Stand-in for the host platform: ReportViewPluginProxy, written from its callers.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.FormViewPluginProxy;

public class ReportViewPluginProxy extends FormViewPluginProxy {
    public void fireBeforeQuery(ReportQueryParam queryParam) { fire(AbstractReportFormPlugin.class, p -> p.beforeQuery(queryParam)); }
    public void fireAfterQuery(ReportQueryParam queryParam) { fire(AbstractReportFormPlugin.class, p -> p.afterQuery(queryParam)); }
    public boolean fireVerifyQuery(ReportQueryParam queryParam) {
        boolean[] ok = { true };
        fire(AbstractReportFormPlugin.class, p -> ok[0] &= p.verifyQuery(queryParam));
        return ok[0];
    }
}
