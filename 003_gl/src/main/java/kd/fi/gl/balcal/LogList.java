/*
 * Accumulates Log counts per key in insertion order, merging them by key from single entries or
 * from whole lists.
 */
package kd.fi.gl.balcal;

import java.util.LinkedHashMap;
import java.util.Map;

//记录集合
public class LogList <K extends Key> {

	private Map<K,Log> values = new LinkedHashMap<>();


	public void add(K key,Log data){
		Log log = values.get(key);
		// A new key stores the caller's Log object itself, so later merges into that key also
		// change the caller's object.
		if(log==null)values.put(key,data);
		else log.add(data);
	}

	public void add(LogList list){
		Map<K,Log> vals = list.values;
		for (Map.Entry<K, Log> entry : vals.entrySet()) {
			K key=entry.getKey();
			Log data=entry.getValue();
			Log log = values.get(key);
			if(log==null)values.put(key,data);
			else log.add(data);
		}
	}

	public void subtract(LogList list){
		Map<K,Log> vals = list.values;
		for (Map.Entry<K, Log> entry : vals.entrySet()) {
			K key=entry.getKey();
			Log data=entry.getValue();
			Log log = values.get(key);
			if(log==null){
				// A key missing here takes the other list's Log after negating it in place. A
				// count of 3 is stored as -3, and the other list then reads -3 as well.
				data.negate();
				values.put(key,data);
			}
			else log.subtract(data);
		}
	}

	public Map<K, Log> getData() {
		return values;
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	public int size() {
	    return values.size();
	}

    public void clear() {
        this.values.clear();
    }
}
