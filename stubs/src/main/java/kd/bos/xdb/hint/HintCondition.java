// Stand-in for the host platform: HintCondition, written from its callers.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

/** A sharding hint: the values of one sharding column a statement touches. */
public class HintCondition {
    private final String field;
    private final String op;
    private final Object value;

    public HintCondition(String field, String op, Object value) {
        this.field = field;
        this.op = op;
        this.value = value;
    }

    public HintCondition(String field, FilterType type, Object value) {
        this(field, type == FilterType.eq ? "=" : "in", value);
    }

    @Override
    public String toString() {
        return field + " " + op + " " + value;
    }
}
