// Stand-in for the host platform: TableValueSetter, written from its callers.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rows of values by field, for creating many entry rows at once. */
public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> columns = new ArrayList<>();
    private int count;

    public TableValueSetter(String... fields) { for (String f : fields) addField(f); }
    /** A field given again takes more values: the next rows of its column. */
    public void addField(String field, Object... values) {
        int at = fields.indexOf(field);
        if (at < 0) { fields.add(field); columns.add(new ArrayList<>()); at = fields.size() - 1; }
        List<Object> col = columns.get(at);
        col.addAll(Arrays.asList(values));
        count = Math.max(count, col.size());
    }
    public void addRow(Object... values) {
        for (int i = 0; i < columns.size(); i++) {
            List<Object> col = columns.get(i);
            while (col.size() < count) col.add(null);
            col.add(i < values.length ? values[i] : null);
        }
        count++;
    }
    public List<String> getFields() { return fields; }
    public int getCount() { return count; }
    public Object get(String field, int row) {
        List<Object> col = columns.get(fields.indexOf(field));
        return row < col.size() ? col.get(row) : null;
    }
}
