// Stand-in for the host platform: ListExporter, written from its callers.
package kd.bos.mvc.export;

public class ListExporter {
}
