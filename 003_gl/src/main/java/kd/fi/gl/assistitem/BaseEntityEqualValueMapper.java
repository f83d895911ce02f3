/*
 * Fills each target flex whose base-data entity matches the entity behind some source flex,
 * copying that source's value. Source flexes are first keyed by their entity, and then each target
 * flex looks up the value for its own entity.
 */
package kd.fi.gl.assistitem;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.util.FlexUtils;

/**
 * 基础资料映射，基础实体外键字段相同以此进行映射
 * 
 *
 */
public class BaseEntityEqualValueMapper extends AbstractAccountItemValueMapper {

	protected BaseEntityEqualValueMapper() {
	}

	@Override
	protected Map<String, Object> getMappingValue(Map<String, Object> originalFlexToValue, Set<String> targetFlexs) {

		String[] flexFields = originalFlexToValue.keySet().toArray(new String[0]);
		Map<String, String> originalFlexToEntity = FlexUtils.batchGetFlexEntity(flexFields);
		// Source flexes with a blank entity are dropped. When two source flexes share an entity,
		// the merge function keeps the later one in stream order.
		Map<String, Object> originalEntityToValue = originalFlexToEntity.entrySet().stream()
				.filter(x -> StringUtils.isNotBlank(x.getValue()))
				.collect(Collectors.toMap(Map.Entry::getValue, x -> originalFlexToValue.get(x.getKey()), (oldVal, newVal) -> newVal));

		Map<String, String> targetFlexToEntity = FlexUtils.batchGetFlexEntity(targetFlexs.toArray(new String[0]));
		Map<String, Object> targetFlexToValue = new HashMap<>(targetFlexs.size());
		for (String targetFlex : targetFlexs) {
			String targetEntity = targetFlexToEntity.get(targetFlex);
			if (StringUtils.isNotBlank(targetEntity)) {
				Object originalValue = originalEntityToValue.get(targetEntity);
				// A target with a blank entity or no matching source value is left out of the
				// result.
				if (null != originalValue) {
					targetFlexToValue.put(targetFlex, originalValue);
				}
			}
		}
		return targetFlexToValue;
	}

}
