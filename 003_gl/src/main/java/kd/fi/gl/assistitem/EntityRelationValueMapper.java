/*
 * Fills target flexes by following relations between base-data entities. For each source flex, its
 * entity selects a relation mapper from the factory. That mapper's cached entity-to-value map is
 * then matched against each target flex's entity.
 */
package kd.fi.gl.assistitem;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.util.FlexUtils;

public class EntityRelationValueMapper extends AbstractAccountItemValueMapper {

	protected EntityRelationValueMapper() {
	}

	@Override
	protected Map<String, Object> getMappingValue(Map<String, Object> originalFlexToValue, Set<String> targetFlexs) {
		Map<String, Object> targetFlexToValue = new HashMap<>(targetFlexs.size());
		Set<String> tempFlexs = new HashSet<>(targetFlexs);
		// Sources are tried in the map's iteration order. A target filled by an earlier source is
		// removed from the set, so later sources cannot overwrite it.
		for (Map.Entry<String, Object> entry : originalFlexToValue.entrySet()) {
			if (tempFlexs.isEmpty()) {
				return targetFlexToValue;
			}
			targetFlexToValue.putAll(getMappingValueByEntityRelation(entry.getKey(), entry.getValue(), tempFlexs));
			tempFlexs.removeAll(targetFlexToValue.keySet());
		}
		return targetFlexToValue;
	}

	private Map<String, Object> getMappingValueByEntityRelation(String originalFlexField, Object originalValue,
			Set<String> targetFlexs) {
		// A source with no entity, or with an entity the factory has no mapper for, contributes
		// nothing.
		String entity = FlexUtils.getEntity(originalFlexField);
		if (StringUtils.isBlank(entity)) {
			return Collections.emptyMap();
		}
		IEntityRelationValueMapper mapper = EntityRelationValueMapperFactory.getMapper(entity);
		if (null == mapper) {
			return Collections.emptyMap();
		}
		Map<String, Object> entityToValue = mapper.getMappingValueWithCache(originalValue, entity);
		if (entityToValue.isEmpty()) {
			return Collections.emptyMap();
		}

		Map<String, String> targetFlexToEntity = FlexUtils.batchGetFlexEntity(targetFlexs.toArray(new String[0]));
		Map<String, Object> targetFlexToValue = new HashMap<>(targetFlexs.size());
		// Example: if source bd_customer 5 maps to {bd_supplier: 9}, a target flex whose entity is
		// bd_supplier gets 9.
		targetFlexToEntity.forEach((targetFlexField, targetEntity) -> {
			if (StringUtils.isNotBlank(targetEntity)) {
				Object value = entityToValue.get(targetEntity);
				if (null != value) {
					targetFlexToValue.put(targetFlexField, value);
				}
			}
		});
		return targetFlexToValue;
	}

}
