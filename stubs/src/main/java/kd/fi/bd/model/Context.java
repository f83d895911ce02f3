// Stand-in for the host platform (its other module, fi.bd): Context, written from its callers.
package kd.fi.bd.model;

import java.util.HashMap;
import java.util.Map;

/** Named values shared along a processing chain. */
public class Context {
    private final Map<String, Object> values;

    public Context() {
        this(new HashMap<>());
    }

    public Context(Map<String, Object> values) {
        this.values = values;
    }

    public Context registerContext(String name, Object value) {
        values.put(name, value);
        return this;
    }

    public Object query(String name) {
        return values.get(name);
    }
}
