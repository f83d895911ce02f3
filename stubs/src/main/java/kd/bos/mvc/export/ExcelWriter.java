// Stand-in for the host platform: ExcelWriter, written from its callers.
package kd.bos.mvc.export;

public class ExcelWriter {
}
