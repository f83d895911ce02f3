// Stand-in for the host platform: SqlBuilder, written from its callers.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Appends SQL text together with the parameters of its placeholders. */
public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /** Two words the pieces would join (e.g. "FROM" + "T_GL_BALANCE") are kept apart by a space. */
    public SqlBuilder append(String text, Object... values) {
        int n = sql.length();
        if (n > 0 && !text.isEmpty() && Character.isLetterOrDigit(sql.charAt(n - 1)) && Character.isLetter(text.charAt(0))) {
            sql.append(' ');
        }
        sql.append(text);
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    /** Appends {@code text} followed by an IN list with one placeholder per value; an empty list matches nothing. */
    public SqlBuilder appendIn(String text, Object[] values) {
        sql.append(' ').append(text);
        if (values == null || values.length == 0) {
            sql.append(" IN (NULL)");
            return this;
        }
        sql.append(" IN (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(")");
        params.addAll(Arrays.asList(values));
        return this;
    }

    public SqlBuilder appendIn(String text, Collection<?> values) {
        return appendIn(text, values == null ? null : values.toArray());
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
