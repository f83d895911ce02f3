/*
 * Pairs a flex field with its value and turns base-data values into Long through FlexItem's type
 * check. An id then compares equal whether it came as String, Integer or Long, and equality uses
 * the item (by field) plus that value.
 */
package kd.fi.gl.flex;

import java.util.Objects;

public class FlexValueEntry {
	
	private final String flexField;
	private final Object value;
	private final FlexItem flexItem;
	
	public FlexValueEntry(String flexField, Object value) {
		// A null value is rejected before the property lookup. A non-numeric value for a base-data
		// field makes Long.valueOf throw NumberFormatException.
		Objects.requireNonNull(value);
		this.flexField = flexField;
		this.flexItem = new FlexItem(flexField);
		// Example: Integer 42 or String "42" for a base-data field becomes Long 42. Text-field
		// values are kept as given.
		if (flexItem.isBaseDataType() && !(value instanceof Long)) {
			this.value = Long.valueOf(value.toString());
		} else {
			this.value = value;
		}
	}

	public String getFlexField() {
		return flexField;
	}

	public Object getValue() {
		return value;
	}

	public FlexItem getFlexItem() {
		return flexItem;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		FlexValueEntry that = (FlexValueEntry) o;
		return Objects.equals(flexItem, that.flexItem) && Objects.equals(value, that.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(flexItem, value);
	}
	
}
