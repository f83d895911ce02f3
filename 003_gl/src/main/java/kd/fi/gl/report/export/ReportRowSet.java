/*
 * A forward-only cursor over a list of Rows, where values are looked up by column name through a
 * supplied name-to-index map. Callers must call next() and get true before each getObject. The
 * column name set comes from the RowMeta and only serves getColumnNames and containsColumn.
 */
package kd.fi.gl.report.export;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ReportRowSet implements Serializable {

    private static final long  serialVersionUID = -5152895359157750282L;

    /**
     * Starting at -1 makes the first next() land on row 0. Being transient, it comes back as 0
     * after deserialization, not -1.
     */
    private transient int      currentIndex = -1;

    private Set<String>        columnNameSet;

    private List<Row>          rowData;

    /**
     * Cached at construction, so later changes to the list are not reflected.
     */
    private int                size_s = 0;

    private Map<String, Integer> colIndexMap;

    public ReportRowSet(RowMeta metaData, List<Row> rowData, Map<String, Integer> colIndexMap) {
        this.colIndexMap = colIndexMap;
        initColumnNameSet(metaData);
        this.rowData = rowData;
        if (rowData != null) {
            size_s = rowData.size();
        }
    }

    private void initColumnNameSet(RowMeta metaData) {
        columnNameSet = new HashSet<>(32);
        Field[] fields = metaData.getFields();
        for (int i = 0; i < fields.length; i++) {
            columnNameSet.add(fields[i].getName());
        }
    }

    /**
     * The index keeps advancing past the end, so once next() returns false it keeps returning
     * false.
     */
    public boolean next() {
        currentIndex++;
        if (currentIndex >= size_s) {
            return false;
        }
        return true;
    }

    /**
     * The order comes from the HashSet, not from the field order in the RowMeta.
     */
    public String[] getColumnNames() {
        String[] columnNames = new String[columnNameSet.size()];
        return columnNameSet.toArray(columnNames);
    }

    public boolean containsColumn(String columnName) {
        return columnNameSet.contains(columnName);
    }

    public Object getObject(String columnName) {
        if (rowData != null) {
            Row row = rowData.get(currentIndex);
            if (row == null) {
                return null;
            }
            // A column missing from colIndexMap causes a NullPointerException when the null
            // Integer is unboxed.
            return row.get(colIndexMap.get(columnName).intValue());
        }
        return null;
    }

    public int size() {
        return this.size_s;
    }
}
