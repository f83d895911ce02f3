// Stand-in for the host platform: ImportEntityMapping, written from its callers.
package kd.bos.form.plugin.impt;

public class ImportEntityMapping {
}
