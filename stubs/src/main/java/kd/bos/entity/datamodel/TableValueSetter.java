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
    public void addField(String field, Object... values) {
        fields.add(field);
        List<Object> col = new ArrayList<>(Arrays.asList(values));
        columns.add(col);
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
