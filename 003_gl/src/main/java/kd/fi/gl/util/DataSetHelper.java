package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 数据集工具：构造、打印、取列名
 */
public class DataSetHelper {

    private static final Log LOG = LogFactory.getLog(DataSetHelper.class);

    private static final int PRINT_LIMIT = 1000;

    /**
     * Logs the rows of a copy of the data set, so the caller's data set is not consumed.
     */
    public static void logDataSet(String title, DataSet ds) {
        if (ds != null) {
            LOG.info(title + "\n" + String.join("\n", printDataSet(ds)));
        }
    }

    public static void logRow(String title, AbstractRow row) {
        LOG.info(title + ": " + (row == null ? "null" : rowToString(row.getRowMeta(), row, null)));
    }

    public static List<String> printDataSet(DataSet ds) {
        return printDataSet(ds, PRINT_LIMIT);
    }

    public static List<String> printDataSet(DataSet ds, int limit) {
        return printDataSet(ds, limit, null);
    }

    /**
     * One line for the header and one per row, at most limit rows, read from a copy of the data set;
     * fields names the columns to print (null for all).
     */
    public static List<String> printDataSet(DataSet ds, int limit, Collection<String> fields) {
        List<String> lines = new ArrayList<>();
        RowMeta meta = ds.getRowMeta();
        List<String> cols = new ArrayList<>(getIndexFieldName(meta));
        if (fields != null) {
            cols.retainAll(fields);
        }
        lines.add(String.join("\t", cols));
        DataSet copy = ds.copy();
        int count = 0;
        while (copy.hasNext() && count++ < limit) {
            lines.add(rowToString(meta, copy.next(), cols));
        }
        copy.close();
        return lines;
    }

    private static String rowToString(RowMeta meta, Row row, List<String> cols) {
        StringBuilder sb = new StringBuilder();
        for (String col : cols == null ? getIndexFieldName(meta) : cols) {
            sb.append(sb.length() == 0 ? "" : "\t").append(row.get(meta.getFieldIndex(col)));
        }
        return sb.toString();
    }

    /**
     * A data set of the given columns and rows; a value is kept as given.
     */
    public static DataSet createDatSet(Class<?> clazz, List<String> fields, List<DataType> dataTypes, List<List<Object>> values) {
        RowMeta rowMeta = new RowMeta(fields.toArray(new String[0]), dataTypes.toArray(new DataType[0]));
        List<Object[]> rows = new ArrayList<>(values.size());
        for (List<Object> value : values) {
            rows.add(value.toArray());
        }
        return Algo.create(clazz.getName() + "#createDataSet").createDataSet(rows.iterator(), rowMeta);
    }

    public static DataSet createEmptyDataSet() {
        return Algo.create("fi.gl.createEmptyData").createDataSet(Collections.emptyIterator(), new RowMeta(new Field[0]));
    }

    /**
     * Turns each object into a row through the column metas. Objects that pass isCounted count
     * toward maxRowLimit and are dropped once it is reached; the others (e.g. total rows) are always kept.
     */
    public static <T> DataSet buildDataSet(List<T> objs, List<ColumnMeta<T>> metas, int maxRowLimit, Predicate<T> isCounted) {
        String[] names = new String[metas.size()];
        DataType[] types = new DataType[metas.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = metas.get(i).getFieldKey();
            types[i] = metas.get(i).getDataType();
        }
        List<Object[]> rows = new ArrayList<>(objs.size());
        int count = 0;
        for (T obj : objs) {
            if (isCounted.test(obj) && ++count > maxRowLimit) {
                continue;
            }
            Object[] row = new Object[names.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = metas.get(i).getColumnValueFunc().apply(obj);
            }
            rows.add(row);
        }
        return Algo.create(DataSetHelper.class.getName() + "#buildDataSet").createDataSet(rows.iterator(), new RowMeta(names, types));
    }

    /**
     * The field names in the order of their index.
     */
    public static List<String> getIndexFieldName(RowMeta rowMeta) {
        return new ArrayList<>(Arrays.asList(rowMeta.getFieldNames()));
    }

    public static List<String> getDataSetCols(DataSet ds) {
        return getIndexFieldName(ds.getRowMeta());
    }
}
