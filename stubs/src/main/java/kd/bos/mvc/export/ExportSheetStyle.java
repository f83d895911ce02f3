// Stand-in for the host platform: ExportSheetStyle, written from its callers.
package kd.bos.mvc.export;

public class ExportSheetStyle {
}
