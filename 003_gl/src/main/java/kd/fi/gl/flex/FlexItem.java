/*
 * Wraps the flex property that FlexUtils finds for a flex field name and sorts it into text or
 * base data by its value type. Equality and hashing use only the property's flex field, so two
 * items built for the same field act as one map key.
 */
package kd.fi.gl.flex;

import java.util.Objects;

import kd.bos.entity.flex.FlexProperty;
import kd.fi.gl.util.FlexUtils;

public class FlexItem {
	
	private final FlexProperty flexProperty;
	
	/**
	 * Throws NullPointerException on a null field name or when no property is found, so every
	 * instance holds a non-null property.
	 */
	public FlexItem(String flexField) {
		Objects.requireNonNull(flexField);
		flexProperty = FlexUtils.getFlexProperty(flexField);
		Objects.requireNonNull(flexProperty);
	}
	
	/**
	 * Value type "3" is the only one counted as text; every other code, unknown ones included,
	 * counts as base data.
	 */
	public boolean isBaseDataType() {
		return !isTxtType();
	}
	
	public boolean isTxtType() {
		return "3".equals(flexProperty.getValueType());
	}
	
	public String getEntity() {
		return flexProperty.getValueSource();
	}

	public FlexProperty getFlexProperty() {
		return flexProperty;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		FlexItem flexItem = (FlexItem) o;
		return Objects.equals(flexProperty.getFlexField(), flexItem.flexProperty.getFlexField());
	}

	@Override
	public int hashCode() {
		return Objects.hash(flexProperty.getFlexField());
	}
	
}
