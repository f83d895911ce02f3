// Stand-in for the host platform (its other module, fi.bd): Prop, written from its callers.
package kd.fi.bd.model.schema.property;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

/**
 * A field of a schema: its key, and the parent it sits under (an entry, or none for a header field).
 * toFullName is the path a query or a DynamicObject takes (entries.account), toString the bare key.
 */
public class Prop {
    protected final String entity;
    protected final ParentProp parent;
    protected String key;

    public Prop(String entity, String key) {
        this.entity = entity;
        this.parent = null;
        this.key = key;
    }

    public Prop(ParentProp parent, String key) {
        this.entity = parent.entity;
        this.parent = parent;
        this.key = key;
    }

    public String toFullName() {
        return parent == null ? key : parent.toFullName() + "." + key;
    }

    public String toFullNameWithID() {
        return toFullName() + ".id";
    }

    public String toStringWithID() {
        return key + ".id";
    }

    /** The name a value of this field goes by outside the form (an option or a context variable). */
    public String toTypeName() {
        return entity + "." + toFullName();
    }

    public QFilter toFilter(Object value) {
        return new QFilter(toFullName(), "=", value);
    }

    public QFilter toFilter(String cp, Object value) {
        return new QFilter(toFullName(), cp, value);
    }

    public static String toSelectFieldStr(Prop... props) {
        return Arrays.stream(props).map(Prop::toFullName).collect(Collectors.joining(","));
    }

    @Override
    public String toString() {
        return key;
    }
}
