// Stand-in for the host platform: BatchImportPlugin, written from its callers.
package kd.bos.form.plugin.impt;

public class BatchImportPlugin {
}
