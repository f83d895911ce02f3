// Stand-in for the host platform: ExportProgress, written from its callers.
package kd.bos.mvc.export;

public interface ExportProgress {
}
