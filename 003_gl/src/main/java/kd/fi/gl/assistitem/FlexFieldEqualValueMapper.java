/*
 * Copies a source value to a target flex only when both use the same flex name and the value is
 * not null; all other targets are left out.
 */
package kd.fi.gl.assistitem;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 核算项目字段相同映射
 * 
 *
 */
public class FlexFieldEqualValueMapper extends AbstractAccountItemValueMapper {

	protected FlexFieldEqualValueMapper() {
	}

	@Override
	protected Map<String, Object> getMappingValue(Map<String, Object> originalFlexToValue, Set<String> targetFlexs) {
		Map<String, Object> targetFlexToValue = new HashMap<>(targetFlexs.size());
		for (String targetFlex : targetFlexs) {
			Object originalValue = originalFlexToValue.get(targetFlex);
			if (null != originalValue) {
				targetFlexToValue.put(targetFlex, originalValue);
			}
		}
		return targetFlexToValue;
	}

}
