/*
 * Builds the value for a key missing from a MapCache, which then stores it.
 */
package kd.fi.gl.cache;

@FunctionalInterface
public interface IValueCreator<K, V> {

    V create(K k);
}
