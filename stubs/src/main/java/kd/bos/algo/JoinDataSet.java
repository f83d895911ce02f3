// Stand-in for the host platform: JoinDataSet, written from its callers.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A join of two row sets on pairs of fields (on), with select items of each side; finish() runs it. Null
 * keys match nothing; unmatched sides of outer joins read as null fields.
 */
public class JoinDataSet {
    private final RowMeta lm;
    private final List<Object[]> lrows;
    private final RowMeta rm;
    private final List<Object[]> rrows;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftSel;
    private String[] rightSel;
    /** For a one-list select: the place of each item in the left (n) or right (-1 - n) items. */
    private List<Integer> order;

    JoinDataSet(RowMeta lm, List<Object[]> lrows, RowMeta rm, List<Object[]> rrows, JoinType type) {
        this.lm = lm;
        this.lrows = lrows;
        this.rm = rm;
        this.rrows = rrows;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    /** One list naming fields of either side: each item is read from the left side where it can be, else the right. */
    public JoinDataSet select(String[] fields) {
        List<String> l = new ArrayList<>();
        List<String> r = new ArrayList<>();
        order = new ArrayList<>();
        for (String s : fields) {
            for (String item : Expr.split(s)) {
                boolean left = true;
                try {
                    Expr.parseItem(item, lm, null);
                } catch (IllegalArgumentException e) {
                    left = false;
                }
                order.add(left ? l.size() : -1 - r.size());
                (left ? l : r).add(item);
            }
        }
        return select(l.toArray(new String[0]), r.toArray(new String[0]));
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        if (rightFields != null && order != null && order.size() != leftFields.length + rightFields.length) {
            order = null;
        }
        this.leftSel = leftFields;
        this.rightSel = rightFields;
        return this;
    }

    private static void items(String[] sel, RowMeta m, List<Expr> exprs, List<String> names) {
        if (sel == null) {
            return;
        }
        for (String s : sel) {
            for (String item : Expr.split(s)) {
                Object[] p = Expr.parseItem(item, m, null);
                exprs.add((Expr) p[0]);
                names.add((String) p[1]);
            }
        }
    }

    public DataSet finish() {
        List<Expr> lx = new ArrayList<>();
        List<String> names = new ArrayList<>();
        items(leftSel == null ? lm.getFieldNames() : leftSel, lm, lx, names);
        List<Expr> rx = new ArrayList<>();
        items(leftSel == null ? rm.getFieldNames() : rightSel, rm, rx, names);
        int[] lk = new int[on.size()];
        int[] rk = new int[on.size()];
        for (int i = 0; i < lk.length; i++) {
            lk[i] = lm.getFieldIndex(on.get(i)[0]);
            rk[i] = rm.getFieldIndex(on.get(i)[1]);
        }
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : rrows) {
            List<Object> k = ArrayDataSet.key(r, rk);
            if (type == JoinType.CROSS || !k.contains(null)) {
                index.computeIfAbsent(type == JoinType.CROSS ? null : k, x -> new ArrayList<>()).add(r);
            }
        }
        Set<Object[]> matchedRight = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        List<Object[]> out = new ArrayList<>();
        Expr.Env le = new Expr.Env();
        Expr.Env re = new Expr.Env();
        for (Object[] l : lrows) {
            List<Object> k = ArrayDataSet.key(l, lk);
            List<Object[]> m = type == JoinType.CROSS ? index.get(null) : k.contains(null) ? null : index.get(k);
            if (m != null && !m.isEmpty()) {
                for (Object[] r : m) {
                    out.add(row(lx, l, le, rx, r, re));
                    matchedRight.add(r);
                }
            } else if (type == JoinType.LEFT || type == JoinType.FULL) {
                out.add(row(lx, l, le, rx, null, re));
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (Object[] r : rrows) {
                if (!matchedRight.contains(r)) {
                    out.add(row(lx, null, le, rx, r, re));
                }
            }
        }
        Field[] f = new Field[lx.size() + rx.size()];
        for (int i = 0; i < f.length; i++) {
            Expr x = i < lx.size() ? lx.get(i) : rx.get(i - lx.size());
            f[i] = new Field(names.get(i), x.type() == null ? DataType.StringType : x.type());
        }
        if (order != null) {
            int n = lx.size();
            Field[] of = new Field[f.length];
            for (int i = 0; i < f.length; i++) {
                of[i] = f[order.get(i) >= 0 ? order.get(i) : n - 1 - order.get(i)];
            }
            for (int j = 0; j < out.size(); j++) {
                Object[] o = new Object[f.length];
                for (int i = 0; i < f.length; i++) {
                    o[i] = out.get(j)[order.get(i) >= 0 ? order.get(i) : n - 1 - order.get(i)];
                }
                out.set(j, o);
            }
            f = of;
        }
        return new ArrayDataSet(new RowMeta(f), out);
    }

    private static Object[] row(List<Expr> lx, Object[] l, Expr.Env le, List<Expr> rx, Object[] r, Expr.Env re) {
        Object[] o = new Object[lx.size() + rx.size()];
        le.row = l;
        re.row = r;
        for (int i = 0; i < lx.size(); i++) {
            o[i] = lx.get(i).eval(le);
        }
        for (int i = 0; i < rx.size(); i++) {
            o[lx.size() + i] = rx.get(i).eval(re);
        }
        return o;
    }
}
