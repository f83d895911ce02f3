/*
 * Parses a JSON object of flex field values into a map and keeps the source text. A blank string
 * gives an empty map. Integer values become Long, matching the Long ids FlexValueEntry uses. Two
 * instances are equal only when both the text and the parsed map match.
 */
package kd.fi.gl.flex;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

public class FlexValueJson {
	
	private final String valueJson;
	private final Map<String, Object> valueMap;
	
	public FlexValueJson(String valueJson) {
		this.valueJson = valueJson;
		if (StringUtils.isBlank(valueJson)) {
			valueMap = new HashMap<>();
		} else {
			Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(valueJson, Map.class);
			valueMap = new HashMap<>(map.size());
			map.forEach((k, v) -> {
				// Example: {"f1":5} yields Integer 5, which is stored as Long 5 so it equals a
				// Long id elsewhere. Values of other types are stored unchanged.
				if (v instanceof Integer) {
					valueMap.put(k, Long.valueOf(v.toString()));
				} else {
					valueMap.put(k, v);
				}
			});
		}
	}

	public Map<String, Object> getValueMap() {
		return valueMap;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		FlexValueJson that = (FlexValueJson) o;
		return valueJson.equals(that.valueJson) &&
				valueMap.equals(that.valueMap);
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(valueJson, valueMap);
	}
}
