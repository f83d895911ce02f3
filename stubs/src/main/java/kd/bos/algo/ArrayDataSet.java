// Stand-in for the host platform: the in-memory DataSet that the engine's operations return.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.dataset.PersistedArrayRow;

/** Rows held as Object[] in a list, read once by a cursor; every operation works on the rows not yet read. */
class ArrayDataSet implements DataSet {
    final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    ArrayDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** With convert, fields without a type take that of their first non-null value, and values take the field type. */
    ArrayDataSet(RowMeta meta, List<Object[]> rows, boolean convert) {
        this(convert ? typed(meta, rows) : meta, rows);
        if (convert) {
            DataType[] types = this.meta.getTypes().toArray(new DataType[0]);
            for (Object[] r : rows) {
                for (int i = 0; i < types.length && i < r.length; i++) {
                    if (r[i] != null && types[i] != DataType.StringType) {
                        try {
                            r[i] = DataType.convertValue(types[i], r[i]);
                        } catch (RuntimeException e) {
                            // a value that does not convert stays as given
                        }
                    }
                }
            }
        }
    }

    private static RowMeta typed(RowMeta meta, List<Object[]> rows) {
        Field[] f = meta.getFields();
        boolean changed = false;
        for (int i = 0; i < f.length; i++) {
            if (f[i].getDataType() == null) {
                Object v = null;
                for (Iterator<Object[]> it = rows.iterator(); v == null && it.hasNext();) {
                    Object[] r = it.next();
                    v = i < r.length ? r[i] : null;
                }
                f[i] = new Field(f[i].getName(), DataType.of(v));
                changed = true;
            }
        }
        return changed ? new RowMeta(f) : meta;
    }

    /** The rows still to read of any DataSet, as an ArrayDataSet. */
    static ArrayDataSet of(DataSet ds) {
        if (ds instanceof ArrayDataSet) {
            return (ArrayDataSet) ds;
        }
        RowMeta m = ds.getRowMeta();
        List<Object[]> l = new ArrayList<>();
        while (ds.hasNext()) {
            Row r = ds.next();
            Object[] v = new Object[m.getFieldCount()];
            for (int i = 0; i < v.length; i++) {
                v[i] = r.get(i);
            }
            l.add(v);
        }
        return new ArrayDataSet(m, l);
    }

    List<Object[]> rest() {
        return rows.subList(pos, rows.size());
    }

    private ArrayDataSet with(RowMeta m, List<Object[]> l) {
        return new ArrayDataSet(m, l);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new PersistedArrayRow(meta, rows.get(pos++), false);
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    // ---------- projection ----------

    /** Evaluates select items over the rows; the values of computed items take the item's type. */
    private ArrayDataSet project(List<Expr> exprs, List<String> names, List<Object[]> src, RowMeta srcMeta) {
        int n = exprs.size();
        Field[] f = new Field[n];
        boolean[] conv = new boolean[n];
        for (int i = 0; i < n; i++) {
            Expr x = exprs.get(i);
            DataType t = x.type();
            conv[i] = x.fieldName() == null && t != null;
            f[i] = new Field(names.get(i), t != null ? t : DataType.StringType);
        }
        List<Object[]> out = new ArrayList<>(src.size());
        Expr.Env env = new Expr.Env();
        for (Object[] r : src) {
            Object[] o = new Object[n];
            env.row = r;
            for (int i = 0; i < n; i++) {
                env.outIndex = i;
                Object v = exprs.get(i).eval(env);
                o[i] = conv[i] ? DataType.convertValue(f[i].getDataType(), v) : v;
            }
            env.prevRow = r;
            env.prevOut = o;
            out.add(o);
        }
        return with(new RowMeta(f), out);
    }

    @Override
    public DataSet select(String... fields) {
        List<Expr> exprs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String s : fields) {
            for (String item : Expr.split(s)) {
                Object[] p = Expr.parseItem(item, meta, null);
                exprs.add((Expr) p[0]);
                names.add((String) p[1]);
            }
        }
        return project(exprs, names, rest(), meta);
    }

    @Override
    public DataSet select(String fields) {
        return select(new String[] {fields});
    }

    @Override
    public DataSet addField(String expression, String alias) {
        return addFields(new String[] {expression}, new String[] {alias});
    }

    @Override
    public DataSet addFields(String[] expressions, String[] aliases) {
        List<Expr> exprs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            exprs.add(new Expr.Col(i, meta.getFieldName(i), meta.getField(i).getDataType()));
            names.add(meta.getFieldName(i));
        }
        for (int i = 0; i < expressions.length; i++) {
            exprs.add(Expr.parse(expressions[i], meta, null));
            names.add(aliases[i]);
        }
        return project(exprs, names, rest(), meta);
    }

    @Override
    public DataSet addNullField(String alias) {
        return addNullField(new String[] {alias});
    }

    @Override
    public DataSet addNullField(String... aliases) {
        String[] e = new String[aliases.length];
        Arrays.fill(e, "null");
        return addFields(e, aliases);
    }

    @Override
    public DataSet addBalanceField(String expression, String alias) {
        return addField(expression, alias);
    }

    @Override
    public DataSet removeFields(String... fields) {
        Set<Integer> drop = new HashSet<>();
        for (String f : fields) {
            drop.add(meta.getFieldIndex(f));
        }
        List<String> keep = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            if (!drop.contains(i)) {
                keep.add(meta.getFieldName(i));
            }
        }
        return select(keep.toArray(new String[0]));
    }

    @Override
    public DataSet updateField(String field, String expression) {
        int k = meta.getFieldIndex(field);
        List<Expr> exprs = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            exprs.add(i == k ? Expr.parse(expression, meta, null) : new Expr.Col(i, meta.getFieldName(i), meta.getField(i).getDataType()));
            names.add(meta.getFieldName(i));
        }
        return project(exprs, names, rest(), meta);
    }

    // ---------- filters and order ----------

    @Override
    public DataSet filter(String expression) {
        return filter(expression, null);
    }

    @Override
    public DataSet filter(String expression, Map<String, Object> params) {
        Expr x = Expr.parse(expression, meta, params);
        Expr.Env env = new Expr.Env();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            env.row = r;
            if (Expr.truth(x.eval(env))) {
                out.add(r);
            }
            env.prevRow = r;
        }
        return with(meta, out);
    }

    @Override
    public DataSet filter(FilterFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (function.test(new PersistedArrayRow(meta, r, false))) {
                out.add(r);
            }
        }
        return with(meta, out);
    }

    /** Orders by the items; nulls come first ascending and last descending. */
    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> c = (a, b) -> 0;
        for (String s : fields) {
            for (String item : Expr.split(s)) {
                String[] p = item.trim().split("\\s+");
                int i = meta.getFieldIndex(p[0]);
                boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
                Comparator<Object[]> one = (a, b) -> compareValues(a[i], b[i]);
                c = c.thenComparing(desc ? one.reversed() : one);
            }
        }
        List<Object[]> out = new ArrayList<>(rest());
        out.sort(c);
        return with(meta, out);
    }

    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return Expr.compare(a, b);
    }

    // ---------- grouping, joining, set operations ----------

    @Override
    public GroupbyDataSet groupBy() {
        return groupBy(null);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        List<String> l = new ArrayList<>();
        if (fields != null) {
            for (String s : fields) {
                for (String item : Expr.split(s)) {
                    l.add(item.trim());
                }
            }
        }
        return new GroupbyDataSet(meta, new ArrayList<>(rest()), l.toArray(new String[0]));
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        ArrayDataSet r = of(right);
        return new JoinDataSet(meta, new ArrayList<>(rest()), r.meta, new ArrayList<>(r.rest()), type);
    }

    @Override
    public DataSet union(DataSet other) {
        return union(new DataSet[] {other});
    }

    /** The rows of this set then of the others, laid out by this set's fields (by position). */
    @Override
    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rest());
        Field[] f = meta.getFields();
        boolean changed = false;
        for (DataSet d : others) {
            ArrayDataSet a = of(d);
            if (a.meta.getFieldCount() != meta.getFieldCount()) {
                throw new IllegalArgumentException("union of different field counts: " + meta + " and " + a.meta);
            }
            // a field typed only by null values takes the other side's type; numeric types widen
            for (int i = 0; i < f.length; i++) {
                DataType t = f[i].getDataType();
                DataType o = a.meta.getField(i).getDataType();
                DataType w = t == o || o == null ? t : allNull(out, i) ? o : allNull(a.rest(), i) ? t
                    : isNumber(t) && isNumber(o) ? Expr.wider(t, o) : t;
                if (w != t) {
                    f[i] = new Field(f[i].getName(), w);
                    changed = true;
                }
            }
            out.addAll(a.rest());
        }
        if (!changed) {
            return with(meta, out);
        }
        for (int k = 0; k < out.size(); k++) {
            Object[] r = out.get(k).clone();
            for (int i = 0; i < f.length; i++) {
                if (isNumber(f[i].getDataType()) && r[i] instanceof Number) {
                    r[i] = DataType.convertValue(f[i].getDataType(), r[i]);
                }
            }
            out.set(k, r);
        }
        return with(new RowMeta(f), out);
    }

    private static boolean isNumber(DataType t) {
        return t == DataType.BigDecimalType || t == DataType.LongType || t == DataType.IntegerType;
    }

    private static boolean allNull(List<Object[]> l, int i) {
        for (Object[] r : l) {
            if (r[i] != null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public DataSet top(int n) {
        return limit(0, n);
    }

    @Override
    public DataSet limit(int start, int count) {
        List<Object[]> r = rest();
        int from = Math.min(Math.max(start, 0), r.size());
        return with(meta, new ArrayList<>(r.subList(from, Math.min(r.size(), from + Math.max(count, 0)))));
    }

    @Override
    public DataSet copy() {
        return with(meta, new ArrayList<>(rest()));
    }

    @Override
    public int count(String field, boolean distinct) {
        int i = meta.getFieldIndex(field);
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Object[] r : rest()) {
            if (r[i] != null && (!distinct || seen.add(key(r[i])))) {
                n++;
            }
        }
        return n;
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        CachedDataSet c = new CachedDataSet(meta, new ArrayList<>(rest()));
        Algo.CACHE.put(c.getCacheId(), c);
        return c;
    }

    @Override
    public DataSet map(MapFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            out.add(function.map(new PersistedArrayRow(meta, r, false)));
        }
        return with(function.getResultRowMeta(), out);
    }

    @Override
    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (seen.add(key(r))) {
                out.add(r);
            }
        }
        return with(meta, out);
    }

    /** A value that is equal for values the engine treats as equal (1, 1L and 1.00 alike). */
    static Object key(Object v) {
        if (v instanceof Number) {
            BigDecimal d = Expr.num(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        return v instanceof java.util.Date ? ((java.util.Date) v).getTime() : v;
    }

    static List<Object> key(Object[] r) {
        List<Object> k = new ArrayList<>(r.length);
        for (Object v : r) {
            k.add(key(v));
        }
        return k;
    }

    static List<Object> key(Object[] r, int[] idx) {
        List<Object> k = new ArrayList<>(idx.length);
        for (int i : idx) {
            k.add(key(r[i]));
        }
        return k;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(meta.toString());
        for (Object[] r : rest()) {
            b.append('\n').append(Arrays.toString(r));
        }
        return b.toString();
    }
}
