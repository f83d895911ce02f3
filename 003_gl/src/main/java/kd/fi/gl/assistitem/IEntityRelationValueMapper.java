/*
 * Relation mappers turn one base-data value into a map from related entity ids to values.
 * getMappingValueWithCache wraps the implementor's getMappingValue with a local cache keyed by
 * prefix, value and entity.
 */
package kd.fi.gl.assistitem;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;

public interface IEntityRelationValueMapper {

	Log LOG = LogFactory.getLog(IEntityRelationValueMapper.class);

	/**
	 * 根据原始取值对应基础资料标识获取映射字段取值Map
	 * 
	 * @param originalValue       原始取值
	 * @param originalValueEntity 原始取值对象的基础资料标识
	 * @return key映射属性字段名，value属性字段取值Map
	 */
	default Map<String, Object> getMappingValueWithCache(Object originalValue, String originalValueEntity) {
		Map<String, Object> map = LocalCacheHelper.get(CacheKey.getCacheKey(
				CacheKeyPrefix.IENTITY_RELATION_VALUE_MAPPER, originalValue, originalValueEntity), Map.class);
		// An empty or absent cached map counts as a miss, so empty results are recomputed on every
		// call.
		if (CollectionUtils.isEmpty(map)) {
			map = getMappingValue(originalValue, originalValueEntity);
			LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.IENTITY_RELATION_VALUE_MAPPER, originalValue,
					originalValueEntity), map);
		}
		return map;
	}

	Map<String, Object> getMappingValue(Object originalValue, String originalValueEntity);

}
