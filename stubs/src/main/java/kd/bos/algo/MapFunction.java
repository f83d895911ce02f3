// Stand-in for the host platform: MapFunction, written from its callers.
package kd.bos.algo;

/** Turns each row into the values of a row of getResultRowMeta(). */
public abstract class MapFunction implements java.io.Serializable {
    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
