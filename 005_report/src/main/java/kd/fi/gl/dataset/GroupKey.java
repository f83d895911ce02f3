package kd.fi.gl.dataset;

import java.util.Arrays;

/**
 * The values of a row's group-by fields, usable as a map key: equal when all values are equal.
 */
public class GroupKey {

    private final Object[] ids;
    private final int hash;

    public GroupKey(Object[] ids) {
        this.ids = ids;
        this.hash = Arrays.hashCode(ids);
    }

    public Object[] getIds() {
        return ids;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GroupKey && Arrays.equals(ids, ((GroupKey) obj).ids);
    }

    @Override
    public String toString() {
        return Arrays.toString(ids);
    }
}
