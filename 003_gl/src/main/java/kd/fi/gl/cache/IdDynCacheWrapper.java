/*
 * Two-level cache: an inner IdDynCache holds the raw DynamicObjects, and this map holds the values
 * an IDynWrapper makes from them. On a miss, the wrapper is applied to the inner cache's object,
 * which the inner cache loads first if needed.
 */
package kd.fi.gl.cache;

import java.util.Collection;
import java.util.HashMap;

public class IdDynCacheWrapper<V> extends MapCache<Long, V> {

    private final IdDynCache idDynCache;

    private IDynWrapper<V> dynWrapper;

    public IdDynCacheWrapper(Collection<Long> ids, String entity, String selectFields) {

        super(new HashMap<>(ids.size()));

        idDynCache = new IdDynCache(ids, entity, selectFields);
    }

    public IdDynCacheWrapper(Collection<Long> ids, String entity, String selectFields, IDynWrapper<V> dynWrapper) {

        super(new HashMap<>(ids.size()));

        idDynCache = new IdDynCache(ids, entity, selectFields);

        this.dynWrapper = dynWrapper;
    }

    public IdDynCache getIdDynCache() {

        return idDynCache;
    }

    public IDynWrapper<V> getDynWrapper() {

        return dynWrapper;
    }

    public void setDynWrapper(IDynWrapper<V> dynWrapper) {

        this.dynWrapper = dynWrapper;
    }

    @Override
    public V get(Long id) {

        // Without a wrapper, super.get finds no creator, since both constructors pass only a map,
        // so it returns only values already stored.
        if (null != dynWrapper)  return get(id, dynWrapper);

        return super.get(id);
    }

    public V get(Long id, IDynWrapper<V> dynWrapper) {

        // The result is stored per id whichever wrapper made it, so a later call with a different
        // wrapper still gets the first value, even a null one.
        return super.get(id, k -> dynWrapper.wrap(getIdDynCache().get(k)));
    }
}
