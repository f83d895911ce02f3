package kd.fi.gl.report.exportall.multiorg;

public interface JobExecuteListener {
}
