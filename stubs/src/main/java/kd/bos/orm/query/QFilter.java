// Stand-in for the host platform: QFilter, written from its callers.
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORMHint;
import kd.bos.standin.Paths;
import kd.bos.standin.Values;

/**
 * A condition "property cp value" with and/or nests, read left to right. It prints, serializes and
 * evaluates against a DynamicObject (dotted paths, entry collections match when any entry does) or a row.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();
    private QFilter joinFilter;
    private boolean innerJoin;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? QCP.equals : cp.trim().toLowerCase();
        this.value = value instanceof java.util.Collection && !(value instanceof Serializable) ? Values.many(value) : value;
    }

    /**
     * The ignoreCase flag is dropped, so text still compares with case as the other constructor
     * does, unlike the platform, where true makes the comparison ignore case.
     */
    public QFilter(String property, String cp, Object value, boolean ignoreCase) {
        this(property, cp, value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public static QFilter notExists(String property) {
        return new QFilter(property, "not exists", null);
    }

    public static QFilter emptyOrNotExists(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    /** A join to another entity: on its own a condition that always holds; the stand-in's query reads its join filter (and, for an inner join, needs a joined row). */
    public static QFilter join(String property, String joinProperty, QFilter joinFilter, ORMHint.JoinHint hint, boolean distinct) {
        // The distinct flag is not used, and every hint but INNER is treated the same, unlike the
        // platform, where RIGHT and FULL joins differ from LEFT.
        QFilter f = new QFilter(property, "join", joinProperty);
        f.joinFilter = joinFilter;
        f.innerJoin = hint == ORMHint.JoinHint.INNER;
        return f;
    }

    public boolean isInnerJoin() {
        return innerJoin;
    }

    /** The condition on the joined entity of a join filter; null for others. */
    public QFilter getJoinFilter() {
        return joinFilter;
    }

    /** A raw SQL condition on another entity: kept, and always holds in memory. */
    public static QFilter joinSQL(String entity, String sql) {
        return new QFilter(entity, "join", sql);
    }

    /** Parses a condition like "a >= ? and (b = '1' or c in (?, ?))", taking the ? values in order. */
    public static QFilter of(String expression, Object... params) {
        return new Parser(expression, params).parse();
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean isJoinFilter() {
        return "join".equals(cp);
    }

    /** The nested filters; with true also those nested in them, depth first. */
    public List<QFilterNest> getNests(boolean recursive) {
        if (!recursive) {
            return new ArrayList<>(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.getFilter().getNests(true));
        }
        return all;
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.op, n.getFilter().copy()));
        }
        return c;
    }

    public QFilter __copy(boolean deep) {
        if (deep) {
            return copy();
        }
        QFilter c = new QFilter(property, cp, value);
        c.nests.addAll(nests);
        return c;
    }

    /** Splits a chain of and-nests into separate filters; a filter with an or-nest stays whole. */
    public QFilter[] recombine() {
        for (QFilterNest n : nests) {
            if (!n.isAnd()) {
                return toArray();
            }
        }
        List<QFilter> r = new ArrayList<>();
        r.add(new QFilter(property, cp, value));
        for (QFilterNest n : nests) {
            r.add(n.getFilter());
        }
        return r.toArray(new QFilter[0]);
    }

    public String toSerializedString() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static QFilter fromSerializedString(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s)))) {
            return (QFilter) in.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** True when the object meets this filter; a path through an entry collection holds when any entry does. */
    public boolean test(DynamicObject obj) {
        return test(p -> Paths.values(obj, p, null));
    }

    /** True when the row meets this filter; properties are the row's field names. */
    public boolean test(Row row) {
        return test(p -> Collections.singletonList(row.get(p)));
    }

    /** Evaluates with a resolver that gives the values a property takes (several when it runs through entries). */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean r = testSelf(resolver);
        for (QFilterNest n : nests) {
            r = n.isAnd() ? r && n.getFilter().test(resolver) : r || n.getFilter().test(resolver);
        }
        return r;
    }

    private boolean testSelf(Function<String, List<Object>> resolver) {
        if ("join".equals(cp)) {
            return true;
        }
        List<Object> vals = literal(property) ? Collections.singletonList(parseLiteral(property)) : resolver.apply(property);
        if (vals == null || vals.isEmpty()) {
            vals = Collections.singletonList(null);
        }
        for (Object v : vals) {
            if (match(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean match(Object v) {
        boolean empty = value instanceof QEmptyValue;
        switch (cp) {
            case "=":
            case "==":
                return empty ? blank(v) : Values.eq(v, value);
            case "!=":
            case "<>":
                return empty ? !blank(v) : v != null && !Values.eq(v, value);
            case ">":
                return v != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && Values.compare(v, value) >= 0;
            case "<":
                return v != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && Values.compare(v, value) <= 0;
            case "in":
                return inList(v);
            case "not in":
                return v != null && !inList(v);
            case "like":
                return Values.like(v, value);
            case "not like":
                return v != null && !Values.like(v, value);
            case "ftlike":
                return v != null && value != null && Values.plain(v).toString().contains(value.toString());
            case "is null":
            case "not exists":
                return Values.isEmpty(v);
            case "is not null":
                return !Values.isEmpty(v);
            default:
                throw new IllegalArgumentException("unknown compare operator: " + cp);
        }
    }

    private static boolean blank(Object v) {
        Object p = Values.plain(v);
        return Values.isEmpty(p) || (p instanceof BigDecimal && ((BigDecimal) p).signum() == 0);
    }

    private boolean inList(Object v) {
        for (Object x : Values.many(value)) {
            if (Values.eq(v, x)) {
                return true;
            }
        }
        return false;
    }

    private static boolean literal(String p) {
        return p != null && !p.isEmpty() && (Character.isDigit(p.charAt(0)) || p.charAt(0) == '\'' || p.charAt(0) == '-');
    }

    private static Object parseLiteral(String p) {
        return p.charAt(0) == '\'' ? p.substring(1, p.length() - 1) : new BigDecimal(p);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!cp.endsWith("null") && !"not exists".equals(cp)) {
            sb.append(' ').append(show(value, cp.endsWith("in")));
        }
        for (QFilterNest n : nests) {
            String inner = n.getFilter().toString();
            sb.append(' ').append(n.op).append(' ').append(n.getFilter().nests.isEmpty() ? inner : "(" + inner + ")");
        }
        return sb.toString();
    }

    private static String show(Object v, boolean list) {
        if (list) {
            StringBuilder sb = new StringBuilder("(");
            for (Object x : Values.many(v)) {
                sb.append(sb.length() > 1 ? "," : "").append(show(x, false));
            }
            return sb.append(')').toString();
        }
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        Object p = Values.plain(v);
        return p instanceof String || v instanceof Character ? "'" + p + "'" : String.valueOf(p);
    }

    /** One nested filter with the way it joins ("AND" or "OR"). */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        public String getOp() {
            return op;
        }

        public boolean isAnd() {
            return "AND".equals(op);
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }

    /** Reads the condition text of {@link #of}. */
    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private final Object[] params;
        private int pos;
        private int param;

        Parser(String text, Object[] params) {
            this.params = params == null ? new Object[0] : params;
            java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\\s*('(?:[^']|'')*'|[A-Za-z_][\\w.]*|-?\\d+(?:\\.\\d+)?|<>|!=|<=|>=|[=<>(),?])").matcher(text);
            int at = 0;
            while (at < text.length() && m.find(at) && m.start() == at) {
                tokens.add(m.group(1));
                at = m.end();
            }
            if (!text.substring(at).trim().isEmpty()) {
                throw new IllegalArgumentException("cannot read filter: " + text);
            }
        }

        QFilter parse() {
            QFilter f = or();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("cannot read filter near: " + tokens.get(pos));
            }
            return f;
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        private boolean take(String word) {
            if (peek().equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private QFilter or() {
            QFilter f = and();
            while (take("or")) {
                f = f.or(and());
            }
            return f;
        }

        private QFilter and() {
            QFilter f = factor();
            while (take("and")) {
                f = f.and(factor());
            }
            return f;
        }

        private QFilter factor() {
            if (take("(")) {
                QFilter f = or();
                take(")");
                return f;
            }
            String left = tokens.get(pos++);
            if (take("is")) {
                boolean not = take("not");
                take("null");
                return new QFilter(left, not ? QCP.is_notnull : QCP.is_null, null);
            }
            boolean not = take("not");
            String op = tokens.get(pos++).toLowerCase();
            if ("in".equals(op)) {
                List<Object> vals = new ArrayList<>();
                if (take("(")) {
                    do {
                        vals.addAll(Values.many(value()));
                    } while (take(","));
                    take(")");
                } else {
                    vals.addAll(Values.many(value()));
                }
                return new QFilter(left, not ? QCP.not_in : QCP.in, vals);
            }
            return new QFilter(left, not ? "not " + op : op, value());
        }

        private Object value() {
            String t = tokens.get(pos++);
            if ("?".equals(t)) {
                return params[param++];
            }
            if (t.startsWith("'")) {
                return t.substring(1, t.length() - 1).replace("''", "'");
            }
            return literal(t) ? new BigDecimal(t) : t;
        }
    }
}
