// Stand-in for the host platform: ReportShowParameter, written from its callers.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
    private ReportQueryParam queryParam;
    public void setQueryParam(ReportQueryParam queryParam) { this.queryParam = queryParam; }
    public ReportQueryParam getReportQueryParam() { return queryParam; }
    public void setOpenStyle(kd.bos.form.OpenStyle style) {
        getOpenStyle().setShowType(style.getShowType());
        getOpenStyle().setTargetKey(style.getTargetKey());
    }
    public static String toJsonString(ReportShowParameter parameter) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(parameter);
    }
}
