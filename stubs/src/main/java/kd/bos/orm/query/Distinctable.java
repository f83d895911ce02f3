// Stand-in for the host platform: Distinctable, written from its callers.
package kd.bos.orm.query;

/** Says whether a query keeps only distinct rows. */
public interface Distinctable {
    boolean isDistinct();
}
