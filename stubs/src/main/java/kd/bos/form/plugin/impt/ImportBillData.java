// Stand-in for the host platform: ImportBillData, written from its callers.
package kd.bos.form.plugin.impt;

public class ImportBillData {
}
