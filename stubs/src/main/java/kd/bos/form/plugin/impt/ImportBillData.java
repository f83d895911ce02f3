// Stand-in for the host platform: ImportBillData, written from its callers.
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

/** One bill of an import: its data by field. */
public class ImportBillData {
    private final Map<String, Object> data;
    public ImportBillData(Map<String, Object> data) { this.data = data == null ? new HashMap<>() : data; }
    public Map<String, Object> getData() { return data; }
}
