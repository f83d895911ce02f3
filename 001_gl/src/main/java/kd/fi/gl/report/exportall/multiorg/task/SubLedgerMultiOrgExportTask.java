package kd.fi.gl.report.exportall.multiorg.task;

public class SubLedgerMultiOrgExportTask {
}
