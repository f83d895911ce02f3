/*
 * Resolves a set of assist-item values of a basedata entity to master ids, keeping a
 * number-to-master-id map per entity in an account-scoped local memory cache. queryAssistMulVals
 * first calls getCacheNumberToMId. That either builds the entity's map with an org-free query
 * (newCacheNumberMasterMap) or matches against the cached map and re-queries the misses when there
 * are many (updateCacheNumberMasterMap). Whatever is still unmatched is then looked up with the
 * org's base-data filter in queryNumberByOrg. All entities share one cache entry, an outer map
 * keyed by entity name, so each write re-puts the whole outer map. An entity whose inner map is
 * empty is treated as not cacheable and always goes to the org query.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheType;

/**
 * 辅助核算多属性值转为辅助属性值的缓存
 *
 */

public class AssistMulValLocalCacheHelper {

	/**
	 * Limit on unmatched numbers before caching stops for an entity, read once at class load from
	 * the system property fi.gl.acct_assistmulval_cache_count (default 100); a non-numeric value
	 * makes Integer.parseInt throw and the class fail to initialise.
	 */
	private static int ACCT_ASSISTMULVAL_CACHE_COUNT = Integer.parseInt(System.getProperty("fi.gl.acct_assistmulval_cache_count", "100"));
	/**
	 * Item limit and timeout handed to every CacheConfigInfo that getCacheConfigInfo builds.
	 */
	private static int ACCT_ASSISTMULVAL_CLEAR_COUNT = 100000;
	private static int ACCT_ASSISTMULVAL_CLEAR_TIMEOUT = 300;
	/**
	 * Largest number of values in one "in" filter; 2500 values give queries of 1000, 1000 and 500.
	 */
	private static int ACCT_FLOAT_BATCH_COUNT = 1000;

	private static final String GL = "gl";

	/**
	 * 获取本地缓存对象
	 *
	 * @param cacheKey
	 * @return 返回缓存对象
	 */
	private static Map<String /* 实体 */, Map<String /* number */, Long /* masterId */>> getLocalCacheMap(CacheKey cacheKey) {
		CacheConfigInfo cacheConfigInfo = getCacheConfigInfo();
		// The cache is looked up by the current account id and "gl", so each account has its own
		// entry; a missing entry yields a fresh empty HashMap, not null.
		LocalMemoryCache localCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), GL, cacheConfigInfo);
		Object cacheObj = localCache.get(cacheKey.toString());
		return cacheObj == null ? new HashMap<>(0) : (Map<String, Map<String, Long>>) cacheObj;
	}

	/**
	 * 放入本地缓存
	 *
	 * @param cacheKey
	 * @param cacheAssistNumberValMap
	 */
	private static void putLocalCacheMap(CacheKey cacheKey, Map<String /* 实体 */, Map<String /* number */, Long /* masterId */>> cacheAssistNumberValMap) {
		CacheConfigInfo cacheConfigInfo = getCacheConfigInfo();
		LocalMemoryCache localCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), GL, cacheConfigInfo);
		// Replaces the whole stored outer map under the key string.
		localCache.put(cacheKey.toString(), cacheAssistNumberValMap);
	}

	private static CacheConfigInfo getCacheConfigInfo() {
		// Built anew on every get and put, always with the same limits and the TIME_TO_IDLE live
		// setting.
		CacheConfigInfo cacheConfigInfo = new CacheConfigInfo();
		cacheConfigInfo.setMaxItemSize(ACCT_ASSISTMULVAL_CLEAR_COUNT);
		cacheConfigInfo.setTimeout(ACCT_ASSISTMULVAL_CLEAR_TIMEOUT);
		cacheConfigInfo.setTimeToLive(LocalCacheType.TIME_TO_IDLE.getTimeToLive());
		return cacheConfigInfo;
	}

	/**
	 * 获取基础资料员工/供应商/客户/用户/自定义实体 key是对应的属性值（不一定是number） value是实体数据的主键id
	 *
	 * @param entityName 实体
	 * @param orgId 组织id
	 * @param valNumbers number集合
	 * @return
	 */
	public static Map<String, Long> queryAssistMulVals(String entityName, long orgId, Set<String> valNumbers) {
		// Empty input returns an empty map without touching the cache or the database.
		if (CollectionUtils.isEmpty(valNumbers)) {
			return new HashMap<>(2);
		}

		// Cache pass first: item1 holds numbers resolved from the cache or an org-free query, and
		// item2 holds numbers still to resolve.
		Tuple<Map<String /* number */, Long /* masterId */>, Set<String> /* 未匹配number */> cacheTuple = getCacheNumberToMId(entityName,
				valNumbers);
		Map<String /* number */, Long /* masterId */> matchNumberMateridMap = cacheTuple.item1;
		Set<String> unMatchNumberSet = cacheTuple.item2;
		// Only leftover numbers are queried with the org filter; their results overwrite entries
		// for the same number, including null placeholders put by matchCacheNumberToMId.
		if (unMatchNumberSet.size() > 0) {
			Map<String /* number */, Long /* masterId */> orgNumberMIdMap = queryNumberByOrg(orgId, entityName,
					unMatchNumberSet);
			matchNumberMateridMap.putAll(orgNumberMIdMap);
		}

		return matchNumberMateridMap;
	}

	/**
	 * 获取缓存的number和masterId
	 *
	 * @param entityName 实体
	 * @param valNumbers number集合
	 * @return 返回什么场景都有的值 1:匹配的number和number对应的masterId 2：未匹配的number集合（缓存里或者基础资料无有效number）
	 */
	private static Tuple<Map<String /* number */, Long /* masterId */>, Set<String> /* 未匹配number */> getCacheNumberToMId(
			String entityName, Set<String> valNumbers) {
		// All entities share this one key; the stored value is keyed by entity name.
		CacheKey cacheKey = CacheKey.getCacheKey(CacheKeyPrefix.ACCT_FLOAT_ASSSIST_VALUE);
		//缓存每张表key=number，value=masterid的map
		Map<String /* 实体 */, Map<String /* number */, Long /* masterId */>> cacheAssistNumberValMap = getLocalCacheMap(
				cacheKey);
		Tuple<Map<String, Long>, Set<String>> resultMatchTuple;
		if (cacheAssistNumberValMap != null) {
			Map<String /* number */, Long /* masterId */> cacheNumberValMap = cacheAssistNumberValMap.get(entityName);
			if (cacheNumberValMap == null) {
				// No entry for this entity yet, so every requested number is queried and the
				// entity's map is seeded.
				resultMatchTuple = newCacheNumberMasterMap(cacheAssistNumberValMap, cacheKey, entityName, valNumbers);
			} else {
				if (cacheNumberValMap.size() > 0) {
					resultMatchTuple = updateCacheNumberMasterMap(cacheAssistNumberValMap, cacheKey, entityName,
							cacheNumberValMap, valNumbers);
				} else {
					// An empty map is the marker written by updateCacheNumberMIdScheme after too
					// many misses; nothing is matched here and every number goes on to the org
					// query.
					resultMatchTuple = new Tuple<>(new HashMap<>(0), valNumbers);
				}
			}
		} else {
			cacheAssistNumberValMap = new HashMap<>(8);
			resultMatchTuple = newCacheNumberMasterMap(cacheAssistNumberValMap, cacheKey, entityName, valNumbers);
		}
		return resultMatchTuple;
	}

	/**
	 * 更新缓存数据
	 *
	 * @param cacheAssistNumberValMap
	 * @param cacheKey
	 * @param entityName 实体
	 * @param cacheNumberValMap
	 * @param valNumbers
	 * @return
	 */
	private static Tuple<Map<String /* number */, Long /* masterId */>, Set<String> /* 未匹配number */> updateCacheNumberMasterMap(
			Map<String /* 实体 */, Map<String /* number */, Long /* masterId */>> cacheAssistNumberValMap,
			CacheKey cacheKey,
			String entityName,
			Map<String /* number */, Long /* masterId */> cacheNumberValMap,
			Set<String> valNumbers) {
		// Split the request into cache hits and misses, then let updateCacheNumberMIdScheme decide
		// whether the misses are worth a query.
		Tuple<Map<String /* number */, Long /* masterId */>, Set<String> /* 未匹配number */> unMatchTuple = matchCacheNumberToMId(
				cacheNumberValMap, valNumbers);
		Tuple<Map<String /* number */, Long /* masterId */>, Set<String>> cacheTuple = updateCacheNumberMIdScheme(
				cacheAssistNumberValMap, cacheKey, entityName, unMatchTuple);
		return cacheTuple;
	}

	/**
	 * 新增缓存数据
	 *
	 * @param cacheAssistNumberValMap
	 * @param cacheKey
	 * @param entityName 实体
	 * @param valNumbers
	 * @return 返回number集合和对应的id，以及不存在的number
	 */
	private static Tuple<Map<String /* number */, Long /* masterId */>, Set<String> /* 未匹配number */> newCacheNumberMasterMap(
			Map<String /* 实体 */, Map<String /* number */, Long /* masterId */>> cacheAssistNumberValMap,
			CacheKey cacheKey,
			String entityName,
			Set<String> valNumbers) {
		Tuple<Map<String /* number */, Long /* masterId */>, Set<String> /* 未匹配number */> matchCacheTuple = queryValNumbers(
				entityName, valNumbers);
		// Queries without an org filter, then caches the found numbers only if the unmatched count
		// stays within the limit.
		newCacheNumberMIdScheme(cacheAssistNumberValMap, cacheKey, entityName, matchCacheTuple);
		return matchCacheTuple;
	}

	private static void newCacheNumberMIdScheme(
			Map<String /* 实体 */, Map<String /* number */, Long /* masterId */>> cacheAssistNumberValMap,
			CacheKey cacheKey,
			String entityName,
			Tuple<Map<String /* number */, Long /* masterId */>, Set<String> /* 未匹配number */> cacheTuple) {
		Map<String /* number */, Long /* masterId */> cacheNumberValMap = cacheTuple.item1;
		Set<String> unMatchNumberSet = cacheTuple.item2;
		/*       key=number    value=masterid       */
		if (!isLargeMaxCacheCount(unMatchNumberSet)) {
			// Stored only when at most ACCT_ASSISTMULVAL_CACHE_COUNT numbers were unmatched;
			// otherwise the entity stays absent and the next call queries again.
			cacheAssistNumberValMap.put(entityName, cacheNumberValMap);
			putLocalCacheMap(cacheKey, cacheAssistNumberValMap);
		}
	}

	private static Tuple<Map<String /* number */, Long /* masterId */>, Set<String>> updateCacheNumberMIdScheme(
			Map<String /* 实体 */, Map<String /* number */, Long /* masterId */>> cacheAssistNumberValMap,
			CacheKey cacheKey,
			String entityName,
			Tuple<Map<String /* number */, Long /* masterId */>, Set<String> /* 未匹配number */> unMatchTuple) {
		Map<String /* number */, Long /* masterId */> matchCacheNumberValMap = unMatchTuple.item1;
		Set<String /* 基础资料中不存在的number */> unMatchCacheNumberSet = unMatchTuple.item2;
		// Numbers left for the org query; the result tuple reuses the hit map, so the merge below
		// shows up in what is returned.
		Set<String> unMatchNumberSet = new HashSet<>(64);
		Tuple<Map<String /* number */, Long /* masterId */>, Set<String>> resultCacheTuple = new Tuple<>(matchCacheNumberValMap,
				unMatchNumberSet);
		//未匹配的数量超过缓存上限
		if (isLargeMaxCacheCount(unMatchCacheNumberSet)) {
			// More misses than the limit: query them without an org filter. With limit 100 and 150
			// misses, if 30 stay unmatched the 120 found are added to the entity's cached map; if
			// 120 stay unmatched the entity's entry becomes an empty map and later calls skip the
			// cache.
			Tuple<Map<String /* number */, Long /* masterId */>, Set<String>> updateUnMatchTuple = queryValNumbers(
					entityName, unMatchCacheNumberSet);
			Map<String /* number */, Long /* masterId */> updateCacheNumberValMap = updateUnMatchTuple.item1;
			Set<String> updateUnMatchSet = updateUnMatchTuple.item2;
			//合并查询到的number和仍未匹配的number
			matchCacheNumberValMap.putAll(updateCacheNumberValMap);
			unMatchNumberSet.addAll(updateUnMatchSet);
			//基础没有的值和缓存匹配的值未匹配的结果比较
			if (!isLargeMaxCacheCount(unMatchNumberSet)) {
				/*  实体--number--masterid    */
				Map<String /* number */, Long /* masterId */> cacheNumberValMap = cacheAssistNumberValMap.get(entityName);
				// Non-null here because this path runs only when getCacheNumberToMId found a
				// non-empty map for the entity.
				cacheNumberValMap.putAll(updateCacheNumberValMap);
				cacheAssistNumberValMap.put(entityName, cacheNumberValMap);
				//更新缓存
				putLocalCacheMap(cacheKey, cacheAssistNumberValMap);
			} else {
				// The empty map marks the entity so that getCacheNumberToMId sends its numbers
				// straight to the org query.
				cacheAssistNumberValMap.put(entityName, new HashMap<>(0));
				putLocalCacheMap(cacheKey, cacheAssistNumberValMap);
			}
		} else {
			// At most the limit of misses: no query runs here, the misses go to queryNumberByOrg
			// in queryAssistMulVals, and the cache is left unchanged.
			unMatchNumberSet.addAll(unMatchCacheNumberSet);
		}
		return resultCacheTuple;
	}

	/**
	 * 匹配缓存的number和masterId
	 *
	 * @param cacheNumberValMap 缓存的number和masterId
	 * @param valNumbers 需要搜索的number
	 * @return 元组：number和对应的masterId和基础资料里未匹配的number
	 */
	private static Tuple<Map<String /* number */, Long /* masterId */>, Set<String> /* 未匹配number */> matchCacheNumberToMId(
			Map<String /* number */, Long /* masterId */> cacheNumberValMap,
			Set<String> valNumbers) {
		Map<String /* number */, Long /* masterId */> numberToMidMap = new HashMap<>(1024);
		Set<String> unMatchNumberSet = new HashSet<>(8);
		for (String number : valNumbers) {
			Long masterId = cacheNumberValMap.get(number);
			if (masterId == null) {
				unMatchNumberSet.add(number);
			}
			// Every requested number gets a key, misses with a null value, and the misses are also
			// listed in the returned set.
			numberToMidMap.put(number, masterId);
		}

		return new Tuple<>(numberToMidMap, unMatchNumberSet);
	}

	/**
	 * 根据号码获取主键
	 *
	 * @param entityName 实体
	 * @param valNumbers 需要搜索的number
	 * @return 元组:1:确认的number和master,2:基础资料里未匹配的number
	 */
	private static Tuple<Map<String /* number */, Long /* masterId */>, Set<String> /* 未匹配number */> queryValNumbers(
			String entityName,
			Set<String> valNumbers) {
		// Field names depend on the entity metadata, see getNumberMasteridKey.
		Tuple<String, String> tupleKey = getNumberMasteridKey(entityName);
		String numberKey = tupleKey.item1;
		String masteridKey = tupleKey.item2;

		Set<String> unMatchNumberSet = new HashSet<>(128);
		Map<String /* number */, Long /* masterId */> valNumberToMasterMap = new HashMap<>(128);
		List<QFilter> qFilters = new ArrayList<>(2);
		List<String> queryNumbers = new ArrayList<>(1024);
		for (String valNum : valNumbers) {
			queryNumbers.add(valNum);
			//分批
			if (queryNumbers.size() >= ACCT_FLOAT_BATCH_COUNT) {
				// A full batch is queried as soon as it reaches ACCT_FLOAT_BATCH_COUNT, and the
				// list is cleared for the next one.
				qFilters.add(new QFilter(numberKey, "in", queryNumbers));
				DataSet numberSet = queryDataSet(qFilters.toArray(new QFilter[2]), entityName,
						numberKey + "," + masteridKey);
				queryNumbers.clear();
				unMatchNumberSet.addAll(
						matchDataSetSingleMId(numberSet, numberKey, masteridKey, valNumberToMasterMap));
			}
		}
		if (queryNumbers.size() > 0) {
			// Remaining numbers short of a full batch are queried once.
			qFilters.add(new QFilter(numberKey, "in", queryNumbers));
			DataSet numberSet = queryDataSet(qFilters.toArray(new QFilter[2]), entityName,
					numberKey + "," + masteridKey);
			unMatchNumberSet.addAll(matchDataSetSingleMId(numberSet, numberKey, masteridKey, valNumberToMasterMap));
		}
		Tuple<Map<String, Long>, Set<String>> cacheTuple = new Tuple<>(valNumberToMasterMap, unMatchNumberSet);
		return cacheTuple;
	}

	/**
	 * 由于有些基础资料，可能没有number这个字段。得做兼容。这里是获取number和主键的key
	 *
	 * @param entityName
	 * @return
	 */
	private static Tuple<String, String> getNumberMasteridKey(String entityName) {
		String numberKey = "number";
		String masteridKey = "masterid";
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
		// Non-basedata entities keep "number" and "masterid"; basedata entities use their declared
		// number property and fall back to "id" when there is no masterid property or it has no
		// alias.
		if (mainEntityType instanceof BasedataEntityType) {
			numberKey = ((BasedataEntityType) mainEntityType).getNumberProperty();
			DynamicProperty masterid = mainEntityType.getProperty("masterid");
			masteridKey = Objects.nonNull(masterid) && Objects.nonNull(masterid.getAlias()) ? masteridKey : "id";
		}
		return new Tuple<>(numberKey, masteridKey);
	}

	/**
	 * 根据组织过滤查询
	 *
	 * @param orgId 组织id
	 * @param entityName 实体
	 * @param versionNumberSet 数据编码集合
	 * @return 一个number集合对应可以masterid的map
	 */
	private static Map<String /* number */, Long /* masterId */> queryNumberByOrg(long orgId, String entityName,
			Set<String> versionNumberSet) {
		Map<String /* number */, Long /* masterId */> numberMIdMap = new HashMap<>(1024);
		Tuple<String, String> tupleKey = getNumberMasteridKey(entityName);
		String numberKey = tupleKey.item1;
		String masteridKey = tupleKey.item2;

		List<QFilter> qFilters = new ArrayList<>(2);
		// The org base-data filter is copied into each batch with that batch's "in" filter, and
		// the list is cleared after each full batch so the filters do not pile up.
		QFilter baseQfilter = BaseDataServiceHelper.getBaseDataFilter(entityName, orgId);
		List<String> queryNumbers = new ArrayList<>(1024);
		for (String valNum : versionNumberSet) {
			queryNumbers.add(valNum);
			if (queryNumbers.size() >= ACCT_FLOAT_BATCH_COUNT) {
				qFilters.add(baseQfilter.copy());
				qFilters.add(new QFilter(numberKey, "in", queryNumbers));
				DataSet numberSet = queryDataSet(qFilters.toArray(new QFilter[2]), entityName,
						numberKey + "," + masteridKey);
				for (Row row : numberSet) {
					// If several rows share a number, the last row read wins.
					numberMIdMap.put(row.getString(numberKey), row.getLong(masteridKey));
				}
				qFilters.clear();
				queryNumbers.clear();
			}
		}
		if (queryNumbers.size() > 0) {
			if (baseQfilter != null) {
				qFilters.add(baseQfilter.copy());
			}
			qFilters.add(new QFilter(numberKey, "in", queryNumbers));
			DataSet numberSet = queryDataSet(qFilters.toArray(new QFilter[2]), entityName,
					numberKey + "," + masteridKey);
			for (Row row : numberSet) {
				numberMIdMap.put(row.getString(numberKey), row.getLong(masteridKey));
			}
		}
		return numberMIdMap;
	}

	private static boolean isLargeMaxCacheCount(Set<String> unMatchNumberSet) {
		// Strictly greater, so exactly 100 misses with the default still counts as within the
		// limit.
		return unMatchNumberSet.size() > ACCT_ASSISTMULVAL_CACHE_COUNT;
	}

	/**
	 * 对number和masterid 集合的数据
	 *
	 * @param dataSet 需要处理的数据集
	 * @param numberKey 数据编码的key
	 * @param masteridKey 数据主键的key
	 * @param cacheValNumberToMasterMap 缓存的number和对应masterid的map
	 * @return
	 */
	private static Set<String> matchDataSetSingleMId(DataSet dataSet,
			String numberKey,
			String masteridKey,
			Map<String /* number */, Long /* masterId */> cacheValNumberToMasterMap) {
		Set<String> unMatchNumberSet = new HashSet<>(1024);
		for (Row row : dataSet) {
			String number = row.getString(numberKey);
			Long masterid = row.getLong(masteridKey);
			Long mid = cacheValNumberToMasterMap.get(number);
			// The first row for a number records its master id. A later row with the same number
			// and the same master id marks the number unmatched, while a different master id
			// leaves the first id in place. Rows (A,1),(A,1),(B,2),(B,3) remove and report A and
			// keep B as 2. Numbers that return no row appear in neither the map nor the set.
			if (mid == null) {
				cacheValNumberToMasterMap.put(number, masterid);
			} else {
				if (mid.equals(masterid)) {
					unMatchNumberSet.add(number);
				}
			}
		}
		// Removal waits until after the loop, so a third row for a marked number is still compared
		// against the first id instead of being put back.
		unMatchNumberSet.forEach(x -> {
			Long l = cacheValNumberToMasterMap.remove(x);
		});

		return unMatchNumberSet;
	}

	/**
	 * 查询对应实体的dataset
	 *
	 * @param qFilters 数据过滤条件
	 * @param entityName 实体
	 * @param selector 查询字段
	 *
	 * @return
	 */
	private static DataSet queryDataSet(QFilter[] qFilters, String entityName, String selector) {
		// Uses the class simple name as algo key and no ordering; callers iterate the returned
		// DataSet.
		return QueryServiceHelper.queryDataSet(AssistMulValLocalCacheHelper.class.getSimpleName(), entityName, selector,
				qFilters, null);
	}
}
