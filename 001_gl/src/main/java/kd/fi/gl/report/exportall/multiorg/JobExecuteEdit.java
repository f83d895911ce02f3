package kd.fi.gl.report.exportall.multiorg;

public class JobExecuteEdit {
}
