package kd.fi.gl.report.subledger.print;

public class SLPrintPageKey {
}
