// Stand-in for the host platform: RowMeta, written from its callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The fields of a DataSet; names are looked up without regard to case. */
public class RowMeta implements java.io.Serializable {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            index.putIfAbsent(fields[i].getName().toLowerCase(), i);
        }
    }

    public RowMeta(String[] names, DataType[] types) {
        this(fields(names, types));
    }

    private static Field[] fields(String[] names, DataType[] types) {
        Field[] f = new Field[names.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = new Field(names[i], types == null ? null : types[i]);
        }
        return f;
    }

    /** The index of the field; fails when there is none. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The index of the field, or -1 when there is none and failIfMissing is false. */
    public int getFieldIndex(String name, boolean failIfMissing) {
        Integer i = name == null ? null : index.get(name.trim().toLowerCase());
        if (i == null && failIfMissing) {
            throw new IllegalArgumentException("field not found: " + name + " in " + Arrays.toString(fields));
        }
        return i == null ? -1 : i;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public String getFieldName(int i) {
        return fields[i].getName();
    }

    public String getFieldAlias(int i) {
        return fields[i].getAlias();
    }

    public String[] getFieldNames() {
        String[] s = new String[fields.length];
        for (int i = 0; i < s.length; i++) {
            s[i] = fields[i].getName();
        }
        return s;
    }

    public List<DataType> getTypes() {
        List<DataType> l = new ArrayList<>();
        for (Field f : fields) {
            l.add(f.getDataType());
        }
        return l;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
