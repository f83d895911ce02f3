/*
 * Declares a boolean pre-check that takes the send and receive report lists.
 */
package kd.fi.gl.report.notice;

import kd.bos.report.ReportList;

/**
 * 核销报表执行核销前的扩展校验。
 */
public interface INoticeCheck {

    String BIZCODE = "kd.fi.gl.report.notice.ACNoticeFormRpt.afterDoOperation";

    boolean extCheck(ReportList sendList, ReportList receiveList);

}
