package kd.fi.gl.report.notice;

public class NoticeRptFormHelper {
}
