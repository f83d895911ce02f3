/*
 * Template for flex-value mappers: mapping rejects null arguments, returns an empty map if either
 * input is empty, and otherwise delegates to getMappingValue.
 */
package kd.fi.gl.assistitem;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public abstract class AbstractAccountItemValueMapper implements IAccountingItemValueMapper {

	@Override
	public Map<String, Object> mapping(Map<String, Object> originalFlexToValue, Set<String> targetFlexs) {
		Objects.requireNonNull(originalFlexToValue);
		Objects.requireNonNull(targetFlexs);
		if (originalFlexToValue.isEmpty()) {
			return Collections.emptyMap();
		}
		if (targetFlexs.isEmpty()) {
			return Collections.emptyMap();
		}
		return getMappingValue(originalFlexToValue, targetFlexs);
	}

	/**
	 * Receives only non-empty inputs and returns target flex names mapped to values for the
	 * targets it can fill.
	 */
	protected abstract Map<String, Object> getMappingValue(Map<String, Object> originalFlexToValue,
			Set<String> targetFlexs);
}
