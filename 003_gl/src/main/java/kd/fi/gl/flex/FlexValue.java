/*
 * Keeps one set of flex field values in two views that are updated together: a list of typed
 * entries and a field-to-value map. The constructor builds each entry first, so the map stores the
 * entry's converted value (base-data values become Long). remove and addFlexEntry change both
 * views together, so edits should go through them to keep the list and the map aligned.
 */
package kd.fi.gl.flex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class FlexValue {
	
	private final Map<String, Object> flexToValues;
	private final List<FlexValueEntry> flexValueEntries;
	
	public FlexValue(Map<String, Object> flexToValues) {
		this.flexToValues = new HashMap<>(flexToValues.size());
		flexValueEntries = new ArrayList<>(flexToValues.size());
		
		for (Map.Entry<String, Object> flexToValue : flexToValues.entrySet()) {
			FlexValueEntry flexValueEntry = new FlexValueEntry(flexToValue.getKey(), flexToValue.getValue());
			flexValueEntries.add(flexValueEntry);
			// Stores the entry's value rather than the raw input, so a base-data id given as
			// String "7" is held as Long 7 in both views.
			this.flexToValues.put(flexToValue.getKey(), flexValueEntry.getValue());
		}
	}

	public Map<String, Object> getFlexToValues() {
		return flexToValues;
	}

	public List<FlexValueEntry> getFlexValueEntries() {
		return flexValueEntries;
	}
	
	/**
	 * Iterator.remove lets the list shrink while it is walked. Each match is removed from both
	 * views, and the method returns true if at least one entry was removed.
	 */
	public boolean remove(Predicate<FlexValueEntry> filter) {
		Iterator<FlexValueEntry> iterator = flexValueEntries.iterator();
		boolean result = false;
		while (iterator.hasNext()) {
			FlexValueEntry next = iterator.next();
			if (filter.test(next)) {
				flexToValues.remove(next.getFlexField());
				iterator.remove();
				result = true;
			}
		}
		return result;
	}
	
	public void addFlexEntry(String flexField, Object value) {
		flexValueEntries.add(new FlexValueEntry(flexField, value));
		// If the field already exists, the map value is replaced but the list gains a second entry
		// for that field.
		flexToValues.put(flexField, value);
	}
}
