// Stand-in for the host platform: the expression language of DataSet select, filter, addField and sum.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * A compiled expression over the fields of a RowMeta: field names (dotted names are plain names), number
 * (0, 0L, 0.0) and 'string' literals, null/true/false, + - * / %, = == != <> < <= > >=, and/or/not,
 * [not] in (...), row values (a, b) in ((1, 2)), in a parameter, is [not] null, [not] like, case when / case x when, and the functions
 * ifnull, coalesce, cast(x as type), PreRowValue, abs, to_date, to_char, datedif, now, substring, len, concat.
 */
abstract class Expr {
    /** Evaluation state: the row, the previous input row and the previous output row. */
    static final class Env {
        Object[] row;
        Object[] prevRow;
        Object[] prevOut;
        int outIndex;
    }

    abstract Object eval(Env e);

    /** The static type, or null when unknown. */
    DataType type() {
        return null;
    }

    /** The field name when this is a plain field reference, else null. */
    String fieldName() {
        return null;
    }

    // ---------- parsing ----------

    static Expr parse(String text, RowMeta meta, Map<String, Object> params) {
        Parser p = new Parser(text, meta, params);
        Expr x = p.expr();
        if (p.peek() != null) {
            throw p.error("unexpected '" + p.peek() + "'");
        }
        return x;
    }

    /** A select item: expression with an optional alias ("a + b as c", "a c"); returns {expr, name}. */
    static Object[] parseItem(String text, RowMeta meta, Map<String, Object> params) {
        Parser p = new Parser(text, meta, params);
        Expr x = p.expr();
        String alias = null;
        if (p.peek() != null) {
            if (p.peekIs("as")) {
                p.next();
            }
            Tok t = p.next();
            alias = t.s;
            if (p.peek() != null || t.kind == 's' && t.quoted) {
                throw p.error("bad alias");
            }
        }
        String name = alias != null ? alias : x.fieldName() != null ? x.fieldName() : text.trim();
        return new Object[] {x, name};
    }

    /** Splits at commas outside parentheses and quotes. */
    static List<String> split(String s) {
        List<String> l = new ArrayList<>();
        int depth = 0;
        boolean q = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                q = !q;
            } else if (!q && c == '(') {
                depth++;
            } else if (!q && c == ')') {
                depth--;
            } else if (!q && depth == 0 && c == ',') {
                l.add(s.substring(start, i));
                start = i + 1;
            }
        }
        l.add(s.substring(start));
        l.removeIf(x -> x.trim().isEmpty());
        return l;
    }

    static final class Tok {
        final char kind; // i identifier, n number, s string, o operator
        final String s;
        final Object v;
        final boolean quoted;

        Tok(char kind, String s, Object v) {
            this.kind = kind;
            this.s = s;
            this.v = v;
            this.quoted = kind == 's';
        }

        @Override
        public String toString() {
            return s;
        }
    }

    static final class Parser {
        final String text;
        final RowMeta meta;
        final Map<String, Object> params;
        final List<Tok> toks = new ArrayList<>();
        int pos;

        Parser(String text, RowMeta meta, Map<String, Object> params) {
            this.text = text;
            this.meta = meta;
            this.params = params;
            lex();
        }

        RuntimeException error(String msg) {
            return new IllegalArgumentException(msg + " in expression: " + text);
        }

        private void lex() {
            String s = text;
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder b = new StringBuilder();
                    int j = i + 1;
                    for (;; j++) {
                        if (j >= s.length()) {
                            throw error("unclosed string");
                        }
                        if (s.charAt(j) == '\'') {
                            if (j + 1 < s.length() && s.charAt(j + 1) == '\'') {
                                b.append('\'');
                                j++;
                            } else {
                                break;
                            }
                        } else {
                            b.append(s.charAt(j));
                        }
                    }
                    toks.add(new Tok('s', b.toString(), b.toString()));
                    i = j + 1;
                } else if (Character.isDigit(c) || c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))) {
                    int j = i;
                    while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                        j++;
                    }
                    String n = s.substring(i, j);
                    Object v;
                    if (j < s.length() && (s.charAt(j) == 'L' || s.charAt(j) == 'l')) {
                        v = Long.parseLong(n);
                        j++;
                    } else if (n.contains(".")) {
                        v = new BigDecimal(n);
                    } else {
                        java.math.BigInteger d = new java.math.BigInteger(n);
                        v = d.bitLength() < 32 ? (Object) d.intValue() : d.bitLength() < 64 ? (Object) d.longValue() : (Object) new BigDecimal(d);
                    }
                    toks.add(new Tok('n', n, v));
                    i = j;
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    int j = i;
                    while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || "_$.".indexOf(s.charAt(j)) >= 0)) {
                        j++;
                    }
                    toks.add(new Tok('i', s.substring(i, j), null));
                    i = j;
                } else {
                    String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                    if ("==".equals(two) || "!=".equals(two) || "<>".equals(two) || "<=".equals(two) || ">=".equals(two)) {
                        toks.add(new Tok('o', two, null));
                        i += 2;
                    } else if ("+-*/%(),=<>".indexOf(c) >= 0) {
                        toks.add(new Tok('o', String.valueOf(c), null));
                        i++;
                    } else {
                        throw error("unexpected character '" + c + "'");
                    }
                }
            }
        }

        Tok peek() {
            return pos < toks.size() ? toks.get(pos) : null;
        }

        Tok next() {
            if (pos >= toks.size()) {
                throw error("unexpected end");
            }
            return toks.get(pos++);
        }

        boolean peekIs(String word) {
            Tok t = peek();
            return t != null && (t.kind == 'i' || t.kind == 'o') && t.s.equalsIgnoreCase(word);
        }

        boolean accept(String word) {
            if (peekIs(word)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String word) {
            if (!accept(word)) {
                throw error("expected '" + word + "' at " + (peek() == null ? "end" : "'" + peek() + "'"));
            }
        }

        Expr expr() {
            Expr l = and();
            while (accept("or")) {
                l = new Logic(false, l, and());
            }
            return l;
        }

        Expr and() {
            Expr l = not();
            while (accept("and")) {
                l = new Logic(true, l, not());
            }
            return l;
        }

        Expr not() {
            if (accept("not")) {
                return new Not(not());
            }
            return cmp();
        }

        Expr cmp() {
            Expr l = add();
            Tok t = peek();
            if (t == null) {
                return l;
            }
            if (t.kind == 'o' && "= == != <> < <= > >=".contains(t.s) && !"".equals(t.s.trim())) {
                pos++;
                String op = t.s.equals("==") ? "=" : t.s.equals("<>") ? "!=" : t.s;
                Expr r = add();
                if ((op.equals("=") || op.equals("!=")) && (r instanceof Lit && ((Lit) r).v == null || l instanceof Lit && ((Lit) l).v == null)) {
                    Expr x = new IsNull(r instanceof Lit && ((Lit) r).v == null ? l : r);
                    return op.equals("=") ? x : new Not(x);
                }
                return new Cmp(op, l, r);
            }
            if (accept("is")) {
                boolean neg = accept("not");
                expect("null");
                Expr x = new IsNull(l);
                return neg ? new Not(x) : x;
            }
            int save = pos;
            boolean neg = accept("not");
            if (accept("in")) {
                Expr x;
                if (accept("(")) {
                    List<Expr> items = new ArrayList<>();
                    if (!accept(")")) {
                        do {
                            items.add(add());
                        } while (accept(","));
                        expect(")");
                    }
                    x = new In(l, items, null);
                } else {
                    x = new In(l, null, primary());
                }
                return neg ? new Not(x) : x;
            }
            if (accept("like")) {
                Expr x = new Like(l, add());
                return neg ? new Not(x) : x;
            }
            pos = save;
            return l;
        }

        Expr add() {
            Expr l = mul();
            for (;;) {
                if (accept("+")) {
                    l = new Arith('+', l, mul());
                } else if (accept("-")) {
                    l = new Arith('-', l, mul());
                } else {
                    return l;
                }
            }
        }

        Expr mul() {
            Expr l = unary();
            for (;;) {
                if (accept("*")) {
                    l = new Arith('*', l, unary());
                } else if (accept("/")) {
                    l = new Arith('/', l, unary());
                } else if (accept("%")) {
                    l = new Arith('%', l, unary());
                } else {
                    return l;
                }
            }
        }

        Expr unary() {
            if (accept("-")) {
                return new Arith('-', new Lit(0), unary());
            }
            if (accept("+")) {
                return unary();
            }
            return primary();
        }

        Expr primary() {
            Tok t = next();
            if (t.kind == 'n' || t.kind == 's') {
                return new Lit(t.v);
            }
            if (t.kind == 'o') {
                if (t.s.equals("(")) {
                    Expr x = expr();
                    if (accept(",")) { // a row value: (a, b) in ((1, 2), ...)
                        List<Expr> row = new ArrayList<>(java.util.Collections.singletonList(x));
                        do {
                            row.add(expr());
                        } while (accept(","));
                        expect(")");
                        return new Tuple(row);
                    }
                    expect(")");
                    return x;
                }
                throw error("unexpected '" + t.s + "'");
            }
            String w = t.s.toLowerCase();
            switch (w) {
                case "null":
                    return new Lit(null);
                case "true":
                    return new Lit(Boolean.TRUE);
                case "false":
                    return new Lit(Boolean.FALSE);
                case "case":
                    return caseExpr();
                default:
            }
            if (accept("(")) {
                if (w.equals("cast")) {
                    Expr x = expr();
                    expect("as");
                    String type = next().s.toLowerCase();
                    expect(")");
                    return new Cast(x, castType(type));
                }
                List<Expr> args = new ArrayList<>();
                if (!accept(")")) {
                    do {
                        args.add(expr());
                    } while (accept(","));
                    expect(")");
                }
                if (w.equals("prerowvalue")) {
                    if (args.size() > 1 || args.size() == 1 && args.get(0).fieldName() == null) {
                        throw error("PreRowValue takes a field");
                    }
                    return new PreRow(args.isEmpty() ? -1 : ((Col) args.get(0)).index, args.isEmpty() ? null : args.get(0).type());
                }
                return new Fn(w, args, this);
            }
            return name(t.s);
        }

        private DataType castType(String type) {
            switch (type) {
                case "long":
                case "bigint":
                    return DataType.LongType;
                case "int":
                case "integer":
                    return DataType.IntegerType;
                case "decimal":
                case "bigdecimal":
                case "double":
                case "number":
                case "numeric":
                    return DataType.BigDecimalType;
                case "string":
                case "varchar":
                    return DataType.StringType;
                case "date":
                case "datetime":
                case "timestamp":
                    return DataType.DateType;
                case "boolean":
                    return DataType.BooleanType;
                default:
                    throw error("unknown type " + type);
            }
        }

        private Expr name(String n) {
            int i = meta == null ? -1 : meta.getFieldIndex(n, false);
            if (i >= 0) {
                return new Col(i, meta.getFieldName(i), meta.getField(i).getDataType());
            }
            if (params != null) {
                for (Map.Entry<String, Object> e : params.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(n)) {
                        return new Lit(e.getValue());
                    }
                }
            }
            throw error("unknown field '" + n + "' (fields " + meta + ")");
        }

        private Expr caseExpr() {
            Expr subject = peekIs("when") ? null : expr();
            List<Expr[]> whens = new ArrayList<>();
            while (accept("when")) {
                Expr c = expr();
                expect("then");
                Expr v = expr();
                if (subject != null) {
                    c = c instanceof Lit && ((Lit) c).v == null ? new IsNull(subject) : new Cmp("=", subject, c);
                }
                whens.add(new Expr[] {c, v});
            }
            Expr other = accept("else") ? expr() : new Lit(null);
            expect("end");
            return new Case(whens, other);
        }
    }

    // ---------- nodes ----------

    static final class Lit extends Expr {
        final Object v;

        Lit(Object v) {
            this.v = v;
        }

        @Override
        Object eval(Env e) {
            return v;
        }

        @Override
        DataType type() {
            return v == null ? null : DataType.of(v);
        }
    }

    static final class Col extends Expr {
        final int index;
        final String name;
        final DataType type;

        Col(int index, String name, DataType type) {
            this.index = index;
            this.name = name;
            this.type = type;
        }

        @Override
        Object eval(Env e) {
            return e.row == null ? null : e.row[index];
        }

        @Override
        DataType type() {
            return type;
        }

        @Override
        String fieldName() {
            return name;
        }
    }

    static final class PreRow extends Expr {
        final int index;
        final DataType type;

        PreRow(int index, DataType type) {
            this.index = index;
            this.type = type;
        }

        @Override
        Object eval(Env e) {
            if (index < 0) {
                return e.prevOut == null ? null : e.prevOut[e.outIndex];
            }
            return e.prevRow == null ? null : e.prevRow[index];
        }

        @Override
        DataType type() {
            return type;
        }
    }

    static final class Logic extends Expr {
        final boolean and;
        final Expr l;
        final Expr r;

        Logic(boolean and, Expr l, Expr r) {
            this.and = and;
            this.l = l;
            this.r = r;
        }

        @Override
        Object eval(Env e) {
            boolean a = truth(l.eval(e));
            if (and ? !a : a) {
                return a;
            }
            return truth(r.eval(e));
        }

        @Override
        DataType type() {
            return DataType.BooleanType;
        }
    }

    static final class Not extends Expr {
        final Expr x;

        Not(Expr x) {
            this.x = x;
        }

        @Override
        Object eval(Env e) {
            return !truth(x.eval(e));
        }

        @Override
        DataType type() {
            return DataType.BooleanType;
        }
    }

    static final class IsNull extends Expr {
        final Expr x;

        IsNull(Expr x) {
            this.x = x;
        }

        @Override
        Object eval(Env e) {
            return x.eval(e) == null;
        }

        @Override
        DataType type() {
            return DataType.BooleanType;
        }
    }

    static final class Cmp extends Expr {
        final String op;
        final Expr l;
        final Expr r;

        Cmp(String op, Expr l, Expr r) {
            this.op = op;
            this.l = l;
            this.r = r;
        }

        @Override
        Object eval(Env e) {
            Object a = l.eval(e);
            Object b = r.eval(e);
            if (a == null || b == null) {
                return false;
            }
            switch (op) {
                case "=":
                    return eq(a, b);
                case "!=":
                    return !eq(a, b);
                case "<":
                    return compare(a, b) < 0;
                case "<=":
                    return compare(a, b) <= 0;
                case ">":
                    return compare(a, b) > 0;
                default:
                    return compare(a, b) >= 0;
            }
        }

        @Override
        DataType type() {
            return DataType.BooleanType;
        }
    }

    /** A row value: the list of its items' values. */
    static final class Tuple extends Expr {
        final List<Expr> items;

        Tuple(List<Expr> items) {
            this.items = items;
        }

        @Override
        Object eval(Env e) {
            List<Object> v = new ArrayList<>();
            for (Expr i : items) {
                v.add(i.eval(e));
            }
            return v;
        }
    }

    static final class In extends Expr {
        final Expr x;
        final List<Expr> items;
        final Expr param;

        In(Expr x, List<Expr> items, Expr param) {
            this.x = x;
            this.items = items;
            this.param = param;
        }

        @Override
        Object eval(Env e) {
            Object v = x.eval(e);
            if (v == null) {
                return false;
            }
            if (items != null) {
                for (Expr i : items) {
                    Object o = i.eval(e);
                    if (o != null && eq(v, o)) {
                        return true;
                    }
                }
                return false;
            }
            Object p = param.eval(e);
            Collection<?> c = p instanceof Collection ? (Collection<?>) p
                : p instanceof Object[] ? java.util.Arrays.asList((Object[]) p) : java.util.Collections.singleton(p);
            for (Object o : c) {
                if (o != null && eq(v, o)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        DataType type() {
            return DataType.BooleanType;
        }
    }

    static final class Like extends Expr {
        final Expr x;
        final Expr pattern;

        Like(Expr x, Expr pattern) {
            this.x = x;
            this.pattern = pattern;
        }

        @Override
        Object eval(Env e) {
            Object v = x.eval(e);
            Object p = pattern.eval(e);
            if (v == null || p == null) {
                return false;
            }
            StringBuilder re = new StringBuilder();
            for (char c : p.toString().toCharArray()) {
                re.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
            }
            return v.toString().matches(re.toString());
        }

        @Override
        DataType type() {
            return DataType.BooleanType;
        }
    }

    static final class Arith extends Expr {
        final char op;
        final Expr l;
        final Expr r;

        Arith(char op, Expr l, Expr r) {
            this.op = op;
            this.l = l;
            this.r = r;
        }

        @Override
        Object eval(Env e) {
            return arith(op, l.eval(e), r.eval(e));
        }

        @Override
        DataType type() {
            DataType a = l.type();
            DataType b = r.type();
            if (op == '+' && (a == DataType.StringType || b == DataType.StringType)) {
                return DataType.StringType;
            }
            return wider(a, b);
        }
    }

    static final class Case extends Expr {
        final List<Expr[]> whens;
        final Expr other;

        Case(List<Expr[]> whens, Expr other) {
            this.whens = whens;
            this.other = other;
        }

        @Override
        Object eval(Env e) {
            for (Expr[] w : whens) {
                if (truth(w[0].eval(e))) {
                    return w[1].eval(e);
                }
            }
            return other.eval(e);
        }

        @Override
        DataType type() {
            DataType t = other.type();
            for (Expr[] w : whens) {
                t = wider(t, w[1].type());
            }
            return t;
        }
    }

    static final class Cast extends Expr {
        final Expr x;
        final DataType type;

        Cast(Expr x, DataType type) {
            this.x = x;
            this.type = type;
        }

        @Override
        Object eval(Env e) {
            return DataType.convertValue(type, x.eval(e));
        }

        @Override
        DataType type() {
            return type;
        }
    }

    static final class Fn extends Expr {
        final String name;
        final List<Expr> args;

        Fn(String name, List<Expr> args, Parser p) {
            this.name = name;
            this.args = args;
            switch (name) {
                case "ifnull": case "isnull": case "nvl": case "coalesce": case "abs": case "to_date": case "to_char":
                case "datedif": case "now": case "substring": case "substr": case "len": case "length": case "concat":
                case "round": case "trim": case "upper": case "lower":
                    break;
                default:
                    throw p.error("unknown function " + name);
            }
        }

        private Object arg(Env e, int i) {
            return i < args.size() ? args.get(i).eval(e) : null;
        }

        @Override
        Object eval(Env e) {
            switch (name) {
                case "ifnull": case "isnull": case "nvl": case "coalesce":
                    for (Expr a : args) {
                        Object v = a.eval(e);
                        if (v != null) {
                            return v;
                        }
                    }
                    return null;
                case "now":
                    return new Date();
                default:
            }
            Object a = arg(e, 0);
            if (a == null) {
                return null;
            }
            switch (name) {
                case "abs":
                    return a instanceof Integer ? (Object) Math.abs((Integer) a) : a instanceof Long ? (Object) Math.abs((Long) a) : num(a).abs();
                case "round":
                    return num(a).setScale(args.size() > 1 ? num(arg(e, 1)).intValue() : 0, java.math.RoundingMode.HALF_UP);
                case "to_date": {
                    if (a instanceof Date) {
                        return a;
                    }
                    SimpleDateFormat f = new SimpleDateFormat(args.size() > 1 ? String.valueOf(arg(e, 1)) : "yyyy-MM-dd");
                    if (args.size() > 2 && arg(e, 2) != null) {
                        f.setTimeZone(TimeZone.getTimeZone(String.valueOf(arg(e, 2))));
                    }
                    try {
                        return f.parse(a.toString());
                    } catch (ParseException ex) {
                        throw new IllegalArgumentException("to_date: " + a, ex);
                    }
                }
                case "to_char":
                    return a instanceof Date ? new SimpleDateFormat(args.size() > 1 ? String.valueOf(arg(e, 1)) : "yyyy-MM-dd").format((Date) a)
                        : DataType.convertValue(DataType.StringType, a);
                case "datedif": {
                    Object b = arg(e, 1);
                    if (b == null) {
                        return null;
                    }
                    long ms = ((Date) DataType.convertValue(DataType.DateType, b)).getTime() - ((Date) DataType.convertValue(DataType.DateType, a)).getTime();
                    return Math.round(ms / 86400000.0);
                }
                case "substring": case "substr": {
                    String s = a.toString();
                    int from = Math.max(0, Math.min(s.length(), num(arg(e, 1)).intValue() - 1));
                    int to = args.size() > 2 ? Math.min(s.length(), from + num(arg(e, 2)).intValue()) : s.length();
                    return s.substring(from, Math.max(from, to));
                }
                case "len": case "length":
                    return a.toString().length();
                case "trim":
                    return a.toString().trim();
                case "upper":
                    return a.toString().toUpperCase();
                case "lower":
                    return a.toString().toLowerCase();
                default: {
                    StringBuilder b = new StringBuilder();
                    for (int i = 0; i < args.size(); i++) {
                        Object v = arg(e, i);
                        b.append(v == null ? "" : DataType.convertValue(DataType.StringType, v));
                    }
                    return b.toString();
                }
            }
        }

        @Override
        DataType type() {
            switch (name) {
                case "ifnull": case "isnull": case "nvl": case "coalesce": {
                    DataType t = null;
                    for (Expr a : args) {
                        t = t == null ? a.type() : t;
                    }
                    return t;
                }
                case "abs":
                    return args.get(0).type();
                case "round":
                    return DataType.BigDecimalType;
                case "to_date": case "now":
                    return DataType.DateType;
                case "datedif":
                    return DataType.LongType;
                case "len": case "length":
                    return DataType.IntegerType;
                default:
                    return DataType.StringType;
            }
        }
    }

    // ---------- value semantics ----------

    static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    static BigDecimal num(Object v) {
        return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, v);
    }

    private static BigDecimal numOrNull(Object v) {
        if (v instanceof Number) {
            return num(v);
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** Equality across types: numbers by value, booleans against 1/0/'true', else by string form. */
    static boolean eq(Object a, Object b) {
        if (a instanceof List && b instanceof List) { // row values: item by item, a null item matches nothing
            List<?> x = (List<?>) a, y = (List<?>) b;
            for (int i = 0; i < x.size(); i++) {
                if (x.size() != y.size() || x.get(i) == null || y.get(i) == null || !eq(x.get(i), y.get(i))) {
                    return false;
                }
            }
            return x.size() == y.size();
        }
        if (a instanceof Number || b instanceof Number || a instanceof Boolean && !(b instanceof Boolean) || b instanceof Boolean && !(a instanceof Boolean)) {
            if (a instanceof Boolean || b instanceof Boolean) {
                return truth(a) == truth(b);
            }
            BigDecimal x = numOrNull(a);
            BigDecimal y = numOrNull(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        if (a instanceof Date || b instanceof Date) {
            return compare(a, b) == 0;
        }
        return a.equals(b) || a.toString().equals(b.toString());
    }

    /** Ordering across types: numbers by value, dates by time, comparables of one class, else by string form. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = numOrNull(a);
            BigDecimal y = numOrNull(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(((Date) DataType.convertValue(DataType.DateType, a)).getTime(),
                ((Date) DataType.convertValue(DataType.DateType, b)).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (op == '+' && (a instanceof String || b instanceof String) && (numOrNull(a) == null || numOrNull(b) == null || a instanceof String && b instanceof String)) {
            return DataType.convertValue(DataType.StringType, a) + "" + DataType.convertValue(DataType.StringType, b);
        }
        boolean big = !(a instanceof Integer || a instanceof Long || a instanceof Short) || !(b instanceof Integer || b instanceof Long || b instanceof Short);
        if (!big) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            long r;
            switch (op) {
                case '+': r = x + y; break;
                case '-': r = x - y; break;
                case '*': r = x * y; break;
                case '/': if (y == 0) { return null; } r = x / y; break;
                default: if (y == 0) { return null; } r = x % y;
            }
            return a instanceof Long || b instanceof Long ? (Object) r : (Object) (int) r;
        }
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        switch (op) {
            case '+': return x.add(y);
            case '-': return x.subtract(y);
            case '*': return x.multiply(y);
            case '/': return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL128);
            default: return y.signum() == 0 ? null : x.remainder(y);
        }
    }

    /** The wider of two numeric types (BigDecimal over Long over Integer); otherwise the first known. */
    static DataType wider(DataType a, DataType b) {
        if (a == null) {
            return b;
        }
        if (b == null || a == b) {
            return a;
        }
        if (a == DataType.BigDecimalType || b == DataType.BigDecimalType) {
            return DataType.BigDecimalType;
        }
        if (a == DataType.LongType || b == DataType.LongType) {
            return DataType.LongType;
        }
        return a;
    }
}
