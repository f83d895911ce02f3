/*
 * Keeps a page's unsaved auto-transfer rows in the page cache as JSON, in two shapes: a map from
 * row id to the row's serialized entity, and a list of deleted row ids. updatePageCache and
 * removePageCache read the whole map, change one entry and write the whole map back.
 * getValueFromCache checks the map first; if the row is not there and not listed as deleted, it
 * loads the stored record instead. Cached edits therefore take precedence over stored data until
 * clearCache removes the keys.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AutoTransUtil {
	private static final String ENTITY_DATAEXP = "gl_autotransexpression";

	/**
	 * For entities in this set, the record found through the filters is loaded a second time by
	 * primary key with the caller's DynamicObjectType.
	 */
	private static final Set<String> needReloadEntityIdSet = new HashSet<>(Collections.singletonList(ENTITY_DATAEXP));

	public static void clearCache(IPageCache cache, String... cacheKeys) {
		for (String cacheKey : cacheKeys) {
			cache.remove(cacheKey);
		}
	}

	private static void expCachePut(IPageCache cache, String cacheKey, String val, boolean flag) {
		cache.put(cacheKey, val);
	}

	/**
	 * Returns null rather than an empty list when nothing is stored under the key, so callers must
	 * check for null.
	 */
	public static List<Object> getDelRowidsFromCache(IPageCache cache, String cacheKey) {
		String jsonStr = cache.get(cacheKey);
		List<Object> cacheRowids = null;
		if (StringUtils.isNotBlank(jsonStr)) {
			cacheRowids = SerializationUtils.fromJsonString(jsonStr, List.class);
		}

		return cacheRowids;
	}

	/**
	 * Appends to the list already stored, so repeated calls add up and duplicates are kept: stored
	 * [a] plus [a, b] becomes [a, a, b].
	 */
	public static void cacheDelRowids(IPageCache cache, String cacheKey, List<Object> rowids) {
		List<Object> cacheRowids = getDelRowidsFromCache(cache, cacheKey);
		if (cacheRowids == null) {
			cacheRowids = new ArrayList<>();
		}
		cacheRowids.addAll(rowids);

		expCachePut(cache, cacheKey, SerializationUtils.toJsonString(cacheRowids), Boolean.TRUE);
	}

	/**
	 * A blank newVal leaves the cache unchanged. Otherwise the value is parsed as the entity's
	 * type and given autoRowid under rowIdKey, so the stored JSON carries its own row id. It then
	 * replaces any earlier entry for that id.
	 */
	public static void updatePageCache(IPageCache cache, String cacheKey, String autoRowid, Object newVal, String rowIdKey, String entity) {
		Map<String, Object> rowToVal = getAllExpFromCache(cache, cacheKey);
		if (StringUtils.isNotBlank(newVal)) {
			DynamicObject newObj = GlFormUtil.fromDynamicString(newVal.toString(), EntityMetadataCache.getDataEntityType(entity));
			newObj.set(rowIdKey, autoRowid);
			newVal = GlFormUtil.toDynamicObjectJson(newObj);
			rowToVal.put(autoRowid, newVal);
			expCachePut(cache, cacheKey, SerializationUtils.toJsonString(rowToVal), Boolean.TRUE);
		}
	}

	public static void removePageCache(IPageCache cache, String cacheKey, String autoRowid) {
		Map<String, Object> rowToVal = getAllExpFromCache(cache, cacheKey);
		// An empty map is not written back; a non-empty map is rewritten even when autoRowid was
		// not in it.
		if (!rowToVal.isEmpty()) {
			rowToVal.remove(autoRowid);
			expCachePut(cache, cacheKey, SerializationUtils.toJsonString(rowToVal), Boolean.TRUE);
		}
	}

	public static Object getValueFromCache(IPageCache cache, String cacheKey, String autoRowid, String entity, QFilter[] filters, String rowIdKey, String delExpRowidsKey, DynamicObjectType type) {
		Map<String, Object> rowToVal = getAllExpFromCache(cache, cacheKey);
		Object result = rowToVal.get(autoRowid);
		if (result == null) {
			List<Object> delRowidsFromCache = getDelRowidsFromCache(cache, delExpRowidsKey);
			// A row recorded as deleted yields null and is not reloaded from storage.
			if (delRowidsFromCache == null || !delRowidsFromCache.contains(autoRowid)) {
				DynamicObject queryVal = null;

				// This entity is loaded directly with an explicit field list; every other entity
				// goes through the cached single load.
				if ("gl_finalprocess_assgrp".equals(entity)) {
					queryVal = BusinessDataServiceHelper.loadSingle(entity, "org,assgrprow,entryentity.fieldname"
							+ ",entryentity.value,entryentity.txtval" + ", periodrange", filters);
				} else {
					queryVal = BusinessDataServiceHelper.loadSingleFromCache(entity, filters);
					if (queryVal != null && type != null && needReloadEntityIdSet.contains(entity)) {
						queryVal = BusinessDataServiceHelper.loadSingleFromCache(queryVal.getPkValue(), type);
					}
				}
				if (queryVal != null) {
					result = GlFormUtil.toDynamicObjectJson(queryVal);
				}
			}
		}
		return result;
	}

	/**
	 * Never returns null; a missing or blank entry gives an empty, writable HashMap.
	 */
	public static Map<String, Object> getAllExpFromCache(IPageCache cache, String cacheKey) {
		String jsonStr = cache.get(cacheKey);
		Map<String, Object> rowToVal = new HashMap<>();
		if (StringUtils.isNotBlank(jsonStr)) {
			rowToVal = SerializationUtils.fromJsonString(jsonStr, Map.class);
		}
		return rowToVal;
	}
}
