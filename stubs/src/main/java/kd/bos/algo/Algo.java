// Stand-in for the host platform: Algo, written from its callers.
package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry to the in-memory DataSet engine. createDataSet(rows, rowMeta) is the way to build a DataSet from
 * Object[] rows; a field whose DataType is null takes the type of its first non-null value.
 */
public class Algo {
    static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();
    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet c = CACHE.get(cacheId);
        if (c == null) {
            throw new IllegalArgumentException("no cached data set " + cacheId);
        }
        return c;
    }

    /** A DataSet of the given rows (read now); values are converted to the field types. */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> l = new ArrayList<>();
        rows.forEachRemaining(r -> l.add(r.clone()));
        return new ArrayDataSet(rowMeta, l, true);
    }

    /** A DataSet of the rows left in the result set, fields named by lower-cased column labels. */
    public DataSet createDataSet(ResultSet rs) {
        try {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase();
            }
            List<Object[]> l = new ArrayList<>();
            while (rs.next()) {
                Object[] r = new Object[names.length];
                for (int i = 0; i < r.length; i++) {
                    Object v = rs.getObject(i + 1);
                    r[i] = v instanceof java.util.Date ? new java.util.Date(((java.util.Date) v).getTime())
                        : v instanceof Double || v instanceof Float ? java.math.BigDecimal.valueOf(((Number) v).doubleValue()) : v;
                }
                l.add(r);
            }
            return new ArrayDataSet(new RowMeta(names, null), l, true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    @Override
    public String toString() {
        return name;
    }
}
