package kd.fi.gl.report.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.gl.dataset.GroupKey;

/**
 * One level of summing: rows are grouped on the group indexes and added up on the sum indexes; a
 * stored row holds only the group and sum fields. A schema may have a parent (the next, coarser
 * level); setParent appends to the end of the chain.
 */
public class DataSchema {

	private final int[] groupIndex;
	private final int[] sumIndex;
	/** Leads every key: the same for schemas grouping on the same fields, so their rows merge. */
	private final Integer schemaKey;
	private final Map<GroupKey, Object[]> data = new ConcurrentHashMap<>();
	private DataSchema parent;

	public DataSchema(int[] groupIndex, int[] sumIndex) {
		this.groupIndex = groupIndex;
		this.sumIndex = sumIndex;
		this.schemaKey = Arrays.hashCode(groupIndex);
	}

	/** Field names missing from the row meta (or empty) are left out. */
	public static DataSchema getDataSchema(String[] groupBy, String[] sumBy, RowMeta rowMeta) {
		return new DataSchema(indexes(groupBy, rowMeta), indexes(sumBy, rowMeta));
	}

	private static int[] indexes(String[] names, RowMeta rowMeta) {
		List<Integer> list = new ArrayList<>(names.length);
		for (String name : names) {
			int index = name == null || name.isEmpty() ? -1 : rowMeta.getFieldIndex(name, false);
			if (index != -1 && !list.contains(index)) {
				list.add(index);
			}
		}
		return list.stream().mapToInt(x -> x).toArray();
	}

	/** An empty schema with the same layout (and an empty copy of the parent chain). */
	public DataSchema copy() {
		DataSchema copy = new DataSchema(groupIndex, sumIndex);
		copy.parent = parent == null ? null : parent.copy();
		return copy;
	}

	public DataSchema getParent() {
		return parent;
	}

	public void setParent(DataSchema parent) {
		if (this.parent == null) {
			this.parent = parent;
		} else if (parent != null) {
			this.parent.setParent(parent);
		}
	}

	public int[] getGroupIndex() {
		return groupIndex;
	}

	public int[] getSumIndex() {
		return sumIndex;
	}

	public Map<GroupKey, Object[]> getData() {
		return data;
	}

	public GroupKey getGroupKey(Object[] value) {
		Object[] ids = new Object[groupIndex.length + 1];
		ids[0] = schemaKey;
		for (int i = 0; i < groupIndex.length; i++) {
			ids[i + 1] = value[groupIndex[i]];
		}
		return new GroupKey(ids);
	}

	/** Adds the value into the row of its group and returns that row. */
	public Object[] outPutData(Object[] value) {
		return data.compute(getGroupKey(value), (k, v) -> v == null ? newRow(value) : sum(v, value));
	}

	/** As outPutData, but a new group beyond the limit is refused with an error. */
	public Object[] outPutData(Object[] value, int limit) {
		GroupKey key = getGroupKey(value);
		if (!data.containsKey(key) && data.size() >= limit) {
			throw new KDBizException(String.format(ResManager.loadKDString("数据量超过%s条，请缩小查询范围。", "DataSchema_0", "fi-gl-report", new Object[0]), limit));
		}
		return data.compute(key, (k, v) -> v == null ? newRow(value) : sum(v, value));
	}

	/**
	 * Outputs the value only when the filter accepts it; a null answer of the filter counts as
	 * defaultValue. Returns the summed row, or null when the value is not output.
	 */
	public Object[] outPutData(Object[] value, Function<Object[], Boolean> filter, boolean defaultValue) {
		Boolean accept = filter.apply(value);
		if (accept == null ? defaultValue : accept) {
			return outPutData(value);
		}
		return null;
	}

	/** Adds the sum fields of value into target and returns target. */
	public Object[] sum(Object[] target, Object[] value) {
		for (int index : sumIndex) {
			target[index] = RptUtil.sum(target[index], value[index]);
		}
		return target;
	}

	private Object[] newRow(Object[] value) {
		Object[] row = new Object[value.length];
		for (int index : groupIndex) {
			row[index] = value[index];
		}
		for (int index : sumIndex) {
			row[index] = value[index];
		}
		return row;
	}
}
