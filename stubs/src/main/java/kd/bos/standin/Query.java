// Stand-in for the host platform: runs a select list, filters and an order over one entity's store.
package kd.bos.standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * The rows of a query: one per stored object, or one per entry row when the select list or order
 * names an entry field (an object without entry rows still gives one row, with empty entry values).
 * Filters on entry fields that are not selected hold when any entry row meets them.
 */
public final class Query {
    private static final Pattern AGG = Pattern.compile("(?i)(sum|max|min|count|avg)\\s*\\((.*)\\)");
    private static final Pattern IDENT = Pattern.compile("'(?:[^']|'')*'|\\d+(?:\\.\\d+)?[lL]?|([A-Za-z_$][\\w$.]*)");
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("case", "when", "then", "else", "end", "and", "or",
        "not", "null", "is", "in", "like", "as", "true", "false", "between", "distinct"));
    public final String entity;
    public final List<String> names = new ArrayList<>();
    public final List<Object[]> rows = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();

    private Query(String entity) {
        this.entity = entity;
    }

    /** Rows of entity for "a, b.c as x, entryentity.d d"; orderBy like "a desc, x"; top below 1 takes all. */
    public static Query run(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return run(entity, DataStore.all(entity), selectFields, filters, orderBy, top);
    }

    /**
     * Rows of entity read through a type that adds references of its own (as a dynamic ORM type does): a
     * reference aliased "fxxxid" that the stored objects lack reads, for each object, the first row of its
     * entity whose key (the property of the join filter on it, else hg, the group id of assist rows) holds the
     * object's xxx and that meets the join's condition and the filters on the reference; none where no row does.
     */
    public static Query run(String entity, IDataEntityType type, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> objs = new ArrayList<>();
        DataStore.all(entity).forEach(o -> objs.add(DataStore.copy(o)));
        join(objs, type, "", filters);
        return run(entity, objs, selectFields, filters, orderBy, top);
    }

    /** Sets the added references of the type (path: "" or "entries.") on the objects (copies), and on their entry rows. */
    private static void join(List<DynamicObject> objs, IDataEntityType type, String path, QFilter[] filters) {
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if (p instanceof DynamicCollectionProperty) {
                List<DynamicObject> rows = new ArrayList<>();
                objs.forEach(o -> rows.addAll(o.getDynamicObjectCollection(name)));
                join(rows, ((DynamicCollectionProperty) p).getItemType(), path + name + ".", filters);
                continue;
            }
            String alias = p.getAlias();
            if (!(p instanceof BasedataProp) || alias == null || !alias.matches("(?i)f\\w+id") || name.equalsIgnoreCase(alias.substring(1, alias.length() - 2))
                    || objs.stream().anyMatch(o -> o.containsProperty(name) && o.get(name) != null)) {
                continue;
            }
            String field = alias.substring(1, alias.length() - 2).toLowerCase();
            String prefix = path + name + ".";
            String key = "hg";
            List<QFilter> conds = new ArrayList<>();
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null && (path + name).equals(f.getProperty()) && f.isJoinFilter()) {
                    key = String.valueOf(f.getValue()).substring(prefix.length());
                    conds.add(f.getJoinFilter());
                } else if (f != null && f.getProperty() != null && f.getProperty().startsWith(prefix)) {
                    conds.add(f);
                }
            }
            List<DynamicObject> targets = DataStore.all(((BasedataProp) p).getBaseEntityId());
            for (DynamicObject o : objs) {
                Object v = DataStore.key(Paths.value(o, field, null));
                for (DynamicObject r : targets) {
                    if (v != null && v.equals(DataStore.key(r.get(key))) && conds.stream().allMatch(f -> f == null
                            || f.test(x -> x.startsWith(prefix) ? Paths.values(r, x.substring(prefix.length()), null) : Paths.values(o, x, null)))) {
                        o.set(name, r);
                        break;
                    }
                }
            }
        }
    }

    /** An empty select list: every header field of the entity, its id first. */
    private static String allFields(String entity) {
        List<String> names = new ArrayList<>(Arrays.asList("id"));
        for (IDataEntityProperty p : DataStore.type(entity).getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) && !"id".equals(p.getName())) {
                names.add(p.getName());
            }
        }
        return String.join(",", names);
    }

    private static Query run(String entity, List<DynamicObject> objs, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String> items = split(selectFields == null ? "" : selectFields);
        if (items.stream().anyMatch(i -> isExpr(alias(i)[0]))) {
            return runExpr(entity, objs, items, filters, orderBy, top);
        }
        Query q = new Query(entity);
        for (String item : split(selectFields == null || selectFields.trim().isEmpty() ? allFields(entity) : selectFields)) {
            String[] pa = alias(item);
            q.paths.add(pa[0]);
            q.names.add(pa[1]);
        }
        List<String[]> order = orders(orderBy);
        List<Object[]> keyed = new ArrayList<>();
        for (DynamicObject obj : objs) {
            Set<String> entries = new LinkedHashSet<>();
            for (String p : q.paths) {
                Matcher m = AGG.matcher(p);
                addEntry(entries, obj, m.matches() ? m.group(2).trim() : p);
            }
            for (String[] o : order) {
                if (!q.names.contains(o[0])) {
                    addEntry(entries, obj, o[0]);
                }
            }
            for (Map<String, DynamicObject> ctx : contexts(obj, new ArrayList<>(entries))) {
                if (!matches(obj, ctx, filters)) {
                    continue;
                }
                Object[] row = new Object[q.paths.size()];
                for (int i = 0; i < row.length; i++) {
                    Matcher m = AGG.matcher(q.paths.get(i));
                    String path = m.matches() ? m.group(2).trim() : q.paths.get(i);
                    row[i] = path.matches("\\*|\\d+") ? 1 : out(Paths.value(obj, path, ctx));
                    if (row[i] == null && emptyRef(obj, path)) row[i] = 0L; // an empty base data field reads as id 0
                }
                Object[] keys = new Object[order.size()];
                for (int i = 0; i < keys.length; i++) {
                    int at = q.names.indexOf(order.get(i)[0]);
                    keys[i] = at >= 0 ? row[at] : out(Paths.value(obj, order.get(i)[0], ctx));
                }
                keyed.add(new Object[] {row, keys});
            }
        }
        if (q.paths.stream().anyMatch(p -> AGG.matcher(p).matches())) {
            keyed = q.aggregate(keyed, order);
        }
        keyed.sort(comparator(order));
        for (Object[] k : keyed) {
            if (top > 0 && q.rows.size() >= top) {
                break;
            }
            q.rows.add((Object[]) k[0]);
        }
        return q;
    }

    /** Items that are neither a path nor sum/max/min/count/avg of one: read the paths they name, then work them out as DataSet expressions. */
    private static Query runExpr(String entity, List<DynamicObject> objs, List<String> items, QFilter[] filters, String orderBy, int top) {
        Set<String> cols = new LinkedHashSet<>();
        for (String item : items) {
            String path = alias(item)[0];
            if (isExpr(path)) {
                Matcher m = IDENT.matcher(path);
                while (m.find()) {
                    String id = m.group(1);
                    if (id != null && !KEYWORDS.contains(id.toLowerCase()) && !path.substring(m.end()).trim().startsWith("(")) {
                        cols.add(id);
                    }
                }
            } else {
                cols.add(path);
            }
        }
        DataSet ds = run(entity, objs, cols.isEmpty() ? "id" : String.join(",", cols), filters, null, -1).toDataSet().select(items.toArray(new String[0]));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            ds = ds.orderBy(split(orderBy).toArray(new String[0]));
        }
        Query q = fromDataSet(top > 0 ? ds.top(top) : ds);
        return new Query(entity).take(q);
    }

    private Query take(Query other) {
        names.addAll(other.names);
        rows.addAll(other.rows);
        return this;
    }

    static boolean isExpr(String path) {
        return !path.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*") && !AGG.matcher(path).matches();
    }

    /** Groups rows by their plain items and folds the sum/max/min/count/avg items of each group. */
    private List<Object[]> aggregate(List<Object[]> keyed, List<String[]> order) {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        Map<List<Object>, int[]> counts = new HashMap<>();
        for (Object[] k : keyed) {
            Object[] row = (Object[]) k[0];
            List<Object> key = new ArrayList<>();
            for (int i = 0; i < row.length; i++) {
                if (!AGG.matcher(paths.get(i)).matches()) {
                    key.add(row[i]);
                }
            }
            Object[] acc = groups.get(key);
            int[] n = counts.computeIfAbsent(key, x -> new int[row.length]);
            if (acc == null) {
                acc = new Object[row.length];
                groups.put(key, acc);
            }
            for (int i = 0; i < row.length; i++) {
                Matcher m = AGG.matcher(paths.get(i));
                if (!m.matches()) {
                    acc[i] = row[i];
                    continue;
                }
                String fn = m.group(1).toLowerCase();
                Object v = row[i];
                if (v == null) {
                    continue;
                }
                n[i]++;
                if ("count".equals(fn)) {
                    acc[i] = n[i];
                } else if ("max".equals(fn) || "min".equals(fn)) {
                    int c = acc[i] == null ? 0 : Values.compare(v, acc[i]);
                    acc[i] = acc[i] == null || ("max".equals(fn) ? c > 0 : c < 0) ? v : acc[i];
                } else {
                    BigDecimal b = new BigDecimal(Values.plain(v).toString());
                    acc[i] = acc[i] == null ? b : ((BigDecimal) acc[i]).add(b);
                }
            }
        }
        if (groups.isEmpty() && paths.stream().allMatch(p -> AGG.matcher(p).matches())) {
            Object[] acc = new Object[paths.size()];
            for (int i = 0; i < acc.length; i++) {
                acc[i] = AGG.matcher(paths.get(i)).replaceAll("$1").equalsIgnoreCase("count") ? 0 : null;
            }
            groups.put(new ArrayList<>(), acc);
        }
        List<Object[]> r = new ArrayList<>();
        for (Map.Entry<List<Object>, Object[]> g : groups.entrySet()) {
            Object[] acc = g.getValue();
            for (int i = 0; i < acc.length; i++) {
                Matcher m = AGG.matcher(paths.get(i));
                if (m.matches() && "avg".equalsIgnoreCase(m.group(1)) && acc[i] != null) {
                    acc[i] = ((BigDecimal) acc[i]).divide(BigDecimal.valueOf(counts.get(g.getKey())[i]), 10, RoundingMode.HALF_UP);
                }
            }
            Object[] keys = new Object[order.size()];
            for (int i = 0; i < keys.length; i++) {
                int at = names.indexOf(order.get(i)[0]);
                keys[i] = at >= 0 ? acc[at] : null;
            }
            r.add(new Object[] {acc, keys});
        }
        return r;
    }

    /** The stored objects meeting all filters (entry conditions hold when any entry row meets them), ordered. */
    public static List<DynamicObject> objects(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> r = new ArrayList<>();
        for (DynamicObject o : DataStore.all(entity)) {
            if (matches(o, null, filters)) {
                r.add(o);
            }
        }
        List<String[]> order = orders(orderBy);
        if (!order.isEmpty()) {
            List<Object[]> keyed = new ArrayList<>();
            for (DynamicObject o : r) {
                Object[] keys = new Object[order.size()];
                for (int i = 0; i < keys.length; i++) {
                    keys[i] = out(Paths.value(o, order.get(i)[0], null));
                }
                keyed.add(new Object[] {o, keys});
            }
            keyed.sort(comparator(order));
            r.clear();
            for (Object[] k : keyed) {
                r.add((DynamicObject) k[0]);
            }
        }
        return top > 0 && r.size() > top ? new ArrayList<>(r.subList(0, top)) : r;
    }

    /** {path, "asc"|"desc"} of each "path [asc|desc]". */
    private static List<String[]> orders(String orderBy) {
        List<String[]> order = new ArrayList<>();
        for (String o : split(orderBy == null ? "" : orderBy)) {
            String[] w = o.trim().split("\\s+");
            order.add(new String[] {w[0], w.length > 1 ? w[1].toLowerCase() : "asc"});
        }
        return order;
    }

    static boolean matches(DynamicObject obj, Map<String, DynamicObject> ctx, QFilter[] filters) {
        if (filters != null) {
            Map<String, Boolean> joined = new HashMap<>(); // entity joined by a join filter -> whether a row of it joins
            for (QFilter f : filters) {
                String e = joinedEntity(f);
                if (e == null) {
                    continue;
                }
                String key = String.valueOf(f.getValue()).substring(e.length() + 1);
                boolean any = DataStore.all(e).stream().anyMatch(r -> Paths.values(obj, f.getProperty(), ctx).stream().anyMatch(v -> v != null && Values.eq(r.get(key), v))
                        && (f.getJoinFilter() == null || f.getJoinFilter().test(x -> x.startsWith(e + ".") ? Paths.values(r, x.substring(e.length() + 1), null) : Paths.values(obj, x, ctx))));
                if (!any && f.isInnerJoin()) {
                    return false;
                }
                joined.put(e, any);
            }
            for (QFilter f : filters) {
                String p = f == null || f.getProperty() == null || !f.getProperty().contains(".") ? null : f.getProperty().substring(0, f.getProperty().indexOf('.'));
                if (p != null && joined.containsKey(p) && "not exists".equals(f.getCP())) {
                    if (joined.get(p)) {
                        return false; // a row of the joined entity exists
                    }
                } else if (f != null && joinedEntity(f) == null && !f.test(x -> Paths.values(obj, x, ctx))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** For a join to another entity ("id" join "gl_voucher_relation.srcvoucherid"), that entity; null for other filters. */
    private static String joinedEntity(QFilter f) {
        if (f == null || !f.isJoinFilter() || !String.valueOf(f.getValue()).contains(".")) {
            return null;
        }
        String e = String.valueOf(f.getValue()).substring(0, String.valueOf(f.getValue()).indexOf('.'));
        return e.equals(f.getProperty()) || f.getProperty().startsWith(e + ".") || f.getProperty().endsWith("." + e) ? null : e;
    }

    private static Comparator<Object[]> comparator(List<String[]> order) {
        return (a, b) -> {
            Object[] ka = (Object[]) a[1];
            Object[] kb = (Object[]) b[1];
            for (int i = 0; i < ka.length; i++) {
                int c = Values.compare(ka[i], kb[i]);
                if (c != 0) {
                    return "desc".equals(order.get(i)[1]) ? -c : c;
                }
            }
            return 0;
        };
    }

    /** True when the path names a base data field (or its id) of the object or of its entries. */
    private static boolean emptyRef(DynamicObject obj, String path) {
        String[] segs = path.replaceAll("(?i)\\.id$|_id$", "").split("\\.");
        Object p = obj.getDataEntityType() instanceof kd.bos.entity.EntityType ? ((kd.bos.entity.EntityType) obj.getDataEntityType()).findProperty(segs[segs.length - 1]) : null;
        return p instanceof BasedataProp && (segs.length == 1 || segs.length == 2 && obj.getDataEntityType().getProperties().get(segs[0]) instanceof DynamicCollectionProperty);
    }

    /** A plain row value: objects give their id, texts in several languages their current text. */
    static Object out(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return v.toString();
        }
        return v instanceof DynamicObjectCollection ? null : v;
    }

    /** Notes the entry collection (and the entry inside it, for a sub-entry) a path runs through. */
    private static void addEntry(Set<String> entries, DynamicObject obj, String path) {
        if (obj.containsProperty(path)) {
            return;
        }
        String[] segs = path.split("\\.");
        if (segs.length > 1 && segs[0].equals(obj.getDataEntityType().getName())) {
            segs = Arrays.copyOfRange(segs, 1, segs.length);
        }
        String entry = null;
        String head = Paths.prop(obj, segs[0]);
        if (head != null) {
            if (obj.get(head) instanceof DynamicObjectCollection && segs.length > 1) {
                entry = head;
            }
        } else {
            entry = Paths.entryOwning(obj, segs[0], null);
        }
        if (entry != null) {
            entries.add(entry);
        }
    }

    /** One binding of each named entry to one of its rows (null when it has none): their cross product. */
    private static List<Map<String, DynamicObject>> contexts(DynamicObject obj, List<String> entries) {
        List<Map<String, DynamicObject>> r = new ArrayList<>();
        r.add(new HashMap<>());
        for (String e : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(e);
            for (Map<String, DynamicObject> m : r) {
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> c = new HashMap<>(m);
                    c.put(e, null);
                    next.add(c);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> c = new HashMap<>(m);
                    c.put(e, row);
                    next.add(c);
                }
            }
            r = next;
        }
        return r;
    }

    /** Splits on commas outside brackets. */
    public static List<String> split(String s) {
        List<String> r = new ArrayList<>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == ',' && depth == 0) {
                if (cur.toString().trim().length() > 0) {
                    r.add(cur.toString().trim());
                }
                cur.setLength(0);
                continue;
            }
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            cur.append(c);
        }
        if (cur.toString().trim().length() > 0) {
            r.add(cur.toString().trim());
        }
        return r;
    }

    /** {path, name} of "path as name", "path name" or "path". */
    static String[] alias(String item) {
        String[] w = item.trim().split("\\s+");
        if (w.length >= 3 && "as".equalsIgnoreCase(w[w.length - 2])) {
            return new String[] {String.join(" ", Arrays.copyOf(w, w.length - 2)), w[w.length - 1]};
        }
        if (w.length == 2) {
            return new String[] {w[0], w[1]};
        }
        return new String[] {item.trim(), item.trim()};
    }

    /** The rows as plain objects whose properties are the selected names. */
    public DynamicObjectCollection toCollection() {
        DynamicObjectType type = new DynamicObjectType(entity == null ? "row" : entity);
        DynamicObjectCollection c = new DynamicObjectCollection(type, null);
        for (Object[] row : rows) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < row.length; i++) {
                o.set(names.get(i), row[i]);
            }
            c.add(o);
        }
        return c;
    }

    /** The rows as a DataSet whose fields are the selected names; a number column takes its widest type. */
    public DataSet toDataSet() {
        DataType[] types = new DataType[names.size()];
        for (int i = 0; i < types.length; i++) {
            boolean dec = false;
            boolean lng = false;
            for (Object[] r : rows) {
                dec |= r[i] instanceof BigDecimal || r[i] instanceof Double || r[i] instanceof Float;
                lng |= r[i] instanceof Long;
            }
            types[i] = dec ? DataType.BigDecimalType : lng ? DataType.LongType : null;
        }
        RowMeta meta = new RowMeta(names.toArray(new String[0]), types);
        return Algo.create(entity).createDataSet(rows.iterator(), meta);
    }

    /** Reads the rest of a DataSet into rows. */
    public static Query fromDataSet(DataSet ds) {
        Query q = new Query(null);
        q.names.addAll(Arrays.asList(ds.getRowMeta().getFieldNames()));
        for (Row row : ds) {
            Object[] r = new Object[q.names.size()];
            for (int i = 0; i < r.length; i++) {
                r[i] = row.get(i);
            }
            q.rows.add(r);
        }
        return q;
    }

    /** Keeps the first of equal rows. */
    public Query distinct() {
        Set<List<Object>> seen = new HashSet<>();
        rows.removeIf(r -> !seen.add(Arrays.asList(r)));
        return this;
    }

    /** Keeps at most limit rows from row start (0 based). */
    public Query page(int start, int limit) {
        List<Object[]> keep = new ArrayList<>(rows.subList(Math.min(Math.max(start, 0), rows.size()),
            limit > 0 ? Math.min(rows.size(), Math.max(start, 0) + limit) : rows.size()));
        rows.clear();
        rows.addAll(keep);
        return this;
    }
}
