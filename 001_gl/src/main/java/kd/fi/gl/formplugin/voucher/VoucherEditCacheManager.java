/*
 * Wraps the page cache so that every key written through set is also recorded in a JSON set under
 * "voucher_edit_cachekeys". releaseCache can then remove all of those keys together with a fixed
 * list of voucher-edit keys and the registry itself. Reads go straight to the page cache, and
 * removeCache(String) drops both the value and its registry entry.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;

public class VoucherEditCacheManager {
    private static final String VOUCHER_EDIT_CACHEKEYS = "voucher_edit_cachekeys";
    private final IPageCache cache;

    protected VoucherEditCacheManager(IPageCache cache)
    {
        this.cache = cache;
    }

    /**
     * A missing or blank registry is created as an empty set and stored at once.
     */
    private Set<String> getCacheKeys() {
        String cacheValue = this.cache.get(VOUCHER_EDIT_CACHEKEYS);
        Set<String> cacheKeys;
        if (StringUtils.isBlank(cacheValue)) {
            cacheKeys = new HashSet<>();
            this.cache.put(VOUCHER_EDIT_CACHEKEYS, SerializationUtils.toJsonString(cacheKeys));
        } else
            cacheKeys = SerializationUtils.fromJsonString(cacheValue, Set.class);
        return cacheKeys;
    }

    /**
     * Each change reads the whole registry, changes it and writes it back, so callers do not have
     * to save it.
     */
    private void addCacheKey(String cacheKey) {
        Set<String> cacheKeys = this.getCacheKeys();
        cacheKeys.add(cacheKey);
        this.cache.put(VOUCHER_EDIT_CACHEKEYS, SerializationUtils.toJsonString(cacheKeys));
    }

    private void removeCacheKey(String cacheKey) {
        Set<String> cacheKeys = this.getCacheKeys();
        cacheKeys.remove(cacheKey);
        this.cache.put(VOUCHER_EDIT_CACHEKEYS, SerializationUtils.toJsonString(cacheKeys));
    }

    /**
     * Clears the fixed keys, then every registered key, and finally the registry, so a later set
     * starts a fresh registry.
     */
    protected void releaseCache() {
        this.removeCache();
        Set<String> cacheKeys = this.getCacheKeys();
        for (String cacheKey : cacheKeys)
            this.cache.remove(cacheKey);
        this.cache.remove(VOUCHER_EDIT_CACHEKEYS);
    }

    /**
     * These keys are removed whether or not they were written through set.
     */
    private void removeCache() {
        this.cache.remove("cashAcctCount");
        this.cache.remove("plAcctCount");
        this.cache.remove("adjustment");
        this.cache.remove("changefield");
        this.cache.remove("autosave");
        this.cache.remove("autosaveargs");
        this.cache.remove("local-bal-key");
        this.cache.remove("rateBizdate");
        this.cache.remove("updateRate");
        this.cache.remove("isReciprocal_cache");
        this.cache.remove("entry-field-key");
        this.cache.remove("presetmap");
    }

    public void removeCache(String cacheKey) {
        this.cache.remove(cacheKey);
        this.removeCacheKey(cacheKey);
    }

    /**
     * Reading does not register the key; only set does.
     */
    public String get(String cacheKey) {
        return this.cache.get(cacheKey);
    }

    /**
     * Registering on every write lets releaseCache remove this key later.
     */
    public void set(String cacheKey, String cacheValue) {
        this.cache.put(cacheKey, cacheValue);
        this.addCacheKey(cacheKey);
    }
}
