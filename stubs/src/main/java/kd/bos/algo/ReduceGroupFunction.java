// Stand-in for the host platform: ReduceGroupFunction, written from its callers.
package kd.bos.algo;

import java.util.Iterator;

/** Turns the rows of one group into the values of rows of getResultRowMeta(). */
public abstract class ReduceGroupFunction implements java.io.Serializable {
    public abstract Iterator<Object[]> reduce(Iterator<Row> rows);

    public abstract RowMeta getResultRowMeta();
}
