/*
 * Runs the registered mappers in order to fill target flexes from source flex values. Each mapper
 * sees only the targets that are still unfilled, and earlier results are kept.
 */
package kd.fi.gl.assistitem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccountItemValueMappingHelper {

	private AccountItemValueMappingHelper() {
	};

	private final static List<IAccountingItemValueMapper> MAPPERS;

	static {
		// Order matters: an exact flex-name match is tried before the entity-relation lookups,
		// which query base data.
		MAPPERS = new ArrayList<>(2);
		MAPPERS.add(new FlexFieldEqualValueMapper());
		MAPPERS.add(new EntityRelationValueMapper());
	}

	/**
	 * 根据原始核算项目Map获取目标映射取值
	 * 
	 * @param originalFlexToValue 原始核算项目名称'-'取值
	 * @param targetFlexs         目标映射核算项目名称Set
	 * @return 映射后取值Map
	 */
	public static Map<String, Object> getMappingValue(Map<String, Object> originalFlexToValue,
			Set<String> targetFlexs) {
		Set<String> tempFlexs = new HashSet<>(targetFlexs);
		Map<String, Object> targetFlexToValue = new HashMap<>(targetFlexs.size());
		for (IAccountingItemValueMapper mapper : MAPPERS) {
			if (tempFlexs.isEmpty()) {
				// 已全部映射完
				return targetFlexToValue;
			}
			targetFlexToValue.putAll(mapper.mapping(originalFlexToValue, tempFlexs));
			// Example: for targets {a, b}, if the first mapper fills a, the second mapper is asked
			// only for b.
			tempFlexs.removeAll(targetFlexToValue.keySet());
		}
		return targetFlexToValue;
	}
}
