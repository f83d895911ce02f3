// Stand-in for the host platform: ExportListTask, written from its callers.
package kd.bos.mvc.export;

public class ExportListTask {
}
