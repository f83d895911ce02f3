// Stand-in for the host platform: FilterFunction, written from its callers.
package kd.bos.algo;

/** Keeps the rows it is true for. */
public interface FilterFunction {
    boolean test(Row row);
}
