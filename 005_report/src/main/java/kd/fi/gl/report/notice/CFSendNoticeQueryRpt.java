/*
 * Report of sent cash flow notices: wraps the report query in a NoticeRptQueryParam for
 * gl_cfnotice with type "1" and returns the joined notice and voucher data set.
 */
package kd.fi.gl.report.notice;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;

public class CFSendNoticeQueryRpt extends AbstractReportListDataPlugin {

    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        NoticeRptQueryParam noticeRptQueryParam = new NoticeRptQueryParam(reportQueryParam,"gl_cfnotice", "1");

        return NoticeRptQueryUtils.getCFNoticeAndVoucherJoinDataSet(noticeRptQueryParam);
    }
}
