/*
 * Turns a DynamicObject into V; IdDynCacheWrapper caches the result per id.
 */
package kd.fi.gl.cache;

import kd.bos.dataentity.entity.DynamicObject;

@FunctionalInterface
public interface IDynWrapper<V> {

    V wrap(DynamicObject dynObj);
}
