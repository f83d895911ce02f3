// Stand-in for the host platform: GroupbyDataSet, written from its callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.dataset.PersistedArrayRow;

/** Groups the rows by the key fields (one group, even of no rows, when there are none); finish() gives keys then aggregates. */
public class GroupbyDataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private final int[] keys;
    private final List<Object[]> aggs = new ArrayList<>(); // {kind, Expr, name}

    GroupbyDataSet(RowMeta meta, List<Object[]> rows, String[] keyFields) {
        this.meta = meta;
        this.rows = rows;
        this.keys = new int[keyFields.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = meta.getFieldIndex(keyFields[i]);
        }
    }

    private GroupbyDataSet agg(String kind, String expression, String alias) {
        aggs.add(new Object[] {kind, expression == null ? null : Expr.parse(expression, meta, null), alias});
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return agg("sum", field, field);
    }

    public GroupbyDataSet sum(String expression, String alias) {
        return agg("sum", expression, alias);
    }

    public GroupbyDataSet count() {
        return agg("count", null, "count");
    }

    public GroupbyDataSet max(String field) {
        return agg("max", field, field);
    }

    public GroupbyDataSet min(String field) {
        return agg("min", field, field);
    }

    private Map<List<Object>, List<Object[]>> groups() {
        Map<List<Object>, List<Object[]>> g = new LinkedHashMap<>();
        for (Object[] r : rows) {
            g.computeIfAbsent(ArrayDataSet.key(r, keys), k -> new ArrayList<>()).add(r);
        }
        if (keys.length == 0 && g.isEmpty()) {
            g.put(new ArrayList<>(), new ArrayList<>()); // without keys there is always one row
        }
        return g;
    }

    /** One row per group: the key fields, then sum (null when all values are null), count, max, min. */
    public DataSet finish() {
        Field[] f = new Field[keys.length + aggs.size()];
        for (int i = 0; i < keys.length; i++) {
            f[i] = meta.getField(keys[i]);
        }
        for (int i = 0; i < aggs.size(); i++) {
            Object[] a = aggs.get(i);
            DataType t = "count".equals(a[0]) ? DataType.LongType : ((Expr) a[1]).type();
            f[keys.length + i] = new Field((String) a[2], t == null ? DataType.BigDecimalType : t);
        }
        List<Object[]> out = new ArrayList<>();
        Expr.Env env = new Expr.Env();
        for (List<Object[]> grp : groups().values()) {
            Object[] o = new Object[f.length];
            for (int i = 0; i < keys.length; i++) {
                o[i] = grp.get(0)[keys[i]];
            }
            for (int i = 0; i < aggs.size(); i++) {
                Object[] a = aggs.get(i);
                Object acc = null;
                if ("count".equals(a[0])) {
                    acc = (long) grp.size();
                } else {
                    for (Object[] r : grp) {
                        env.row = r;
                        Object v = ((Expr) a[1]).eval(env);
                        if (v == null) {
                            continue;
                        }
                        if (acc == null) {
                            acc = v;
                        } else if ("sum".equals(a[0])) {
                            acc = Expr.arith('+', acc, v);
                        } else if ("max".equals(a[0]) == ArrayDataSet.compareValues(v, acc) > 0) {
                            acc = v;
                        }
                    }
                }
                o[keys.length + i] = DataType.convertValue(f[keys.length + i].getDataType(), acc);
            }
            out.add(o);
        }
        return new ArrayDataSet(new RowMeta(f), out);
    }

    /** The rows the function makes of each group, laid out by its result RowMeta. */
    public DataSet reduceGroup(ReduceGroupFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> grp : groups().values()) {
            Iterator<Object[]> it = grp.iterator();
            Iterator<Object[]> res = function.reduce(new Iterator<Row>() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public Row next() {
                    return new PersistedArrayRow(meta, it.next(), false);
                }
            });
            if (res != null) {
                res.forEachRemaining(out::add);
            }
        }
        return new ArrayDataSet(function.getResultRowMeta(), out);
    }
}
