// Stand-in for the host platform: IReportView, written from its callers.
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
    kd.bos.entity.report.ReportQueryParam getQueryParam();
    void refresh();
}
