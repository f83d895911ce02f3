/*
 * Report of received accounting notices: wraps the report query in a NoticeRptQueryParam for
 * gl_acnotice with type "0" and returns the joined notice and voucher data set.
 */
package kd.fi.gl.report.notice;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;

public class ACReveiveNoticeQueryRpt extends AbstractReportListDataPlugin {

    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        NoticeRptQueryParam noticeRptQueryParam =new NoticeRptQueryParam(reportQueryParam, "gl_acnotice", "0");
        return NoticeRptQueryUtils.getACNoticeAndVoucherJoinDataSet(noticeRptQueryParam);
    }

}
