// Stand-in for the host platform: RowUtil, written from its callers.
package kd.bos.algo;

import kd.bos.algo.dataset.AbstractRow;

public class RowUtil {
    /** A copy of the row's values. */
    public static Object[] toArray(Row row) {
        if (row instanceof AbstractRow) {
            return ((AbstractRow) row).values().clone();
        }
        throw new IllegalArgumentException("not an array row: " + row);
    }

    public static Row persist(Row row) {
        return ((AbstractRow) row).persist();
    }
}
