package kd.fi.gl.report.common;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.util.FlexUtils;

/**
 * Helpers of the report queries: null-safe arithmetic on amount values, filter splitting, the
 * leaf accounts under account numbers, and names of base data and of assist group values.
 */
public class RptUtil {

	/** a + b; null counts as zero, and two nulls give null. */
	public static Object sum(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? b : a;
		}
		if (a instanceof Integer && b instanceof Integer) {
			return (Integer) a + (Integer) b;
		}
		if (a instanceof Number && b instanceof Number) {
			return toDecimal(a).add(toDecimal(b));
		}
		return a;
	}

	/** a - b; null counts as zero, and two nulls give null. */
	public static Object subtract(Object a, Object b) {
		if (b == null) {
			return a;
		}
		if (a == null) {
			return b instanceof Integer ? -(Integer) b : toDecimal(b).negate();
		}
		if (a instanceof Integer && b instanceof Integer) {
			return (Integer) a - (Integer) b;
		}
		return toDecimal(a).subtract(toDecimal(b));
	}

	private static BigDecimal toDecimal(Object v) {
		return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
	}

	/**
	 * Splits the "in" filter on the property into filters of at most size values each; the other
	 * filters are kept in every copy. Without such a filter the filters come back as they are.
	 */
	public static List<QFilter[]> splitQFilterByFixedSize(QFilter[] filters, String property, int size) {
		List<QFilter[]> result = new ArrayList<>();
		int at = -1;
		for (int i = 0; i < filters.length && at == -1; i++) {
			if (filters[i] != null && property.equals(filters[i].getProperty()) && (filters[i].getValue() instanceof Collection || filters[i].getValue() instanceof Object[])) {
				at = i;
			}
		}
		if (at == -1 || size <= 0) {
			result.add(filters);
			return result;
		}
		Object value = filters[at].getValue();
		List<Object> values = value instanceof Collection ? new ArrayList<>((Collection<?>) value) : Arrays.asList((Object[]) value);
		if (values.isEmpty()) {
			result.add(filters);
			return result;
		}
		for (int from = 0; from < values.size(); from += size) {
			QFilter[] copy = filters.clone();
			copy[at] = new QFilter(property, "in", new ArrayList<>(values.subList(from, Math.min(from + size, values.size()))));
			result.add(copy);
		}
		return result;
	}

	/** The leaf accounts (id to master id) at and under the accounts of the numbers. */
	public static Map<Long, Long> getAllLeafAccountByNums(Set<String> numbers, Long accountTable, QFilter dateFilter) {
		return getAllLeafAccountByNums(numbers, accountTable, null, dateFilter);
	}

	public static Map<Long, Long> getAllLeafAccountByNums(Set<String> numbers, Long accountTable, List<Long> orgs, QFilter dateFilter) {
		Map<Long, Long> result = new HashMap<>();
		if (numbers == null || numbers.isEmpty()) {
			return result;
		}
		List<QFilter> filters = new ArrayList<>(3);
		filters.add(new QFilter("accounttable", "=", accountTable));
		if (dateFilter != null) {
			filters.add(dateFilter);
		}
		if (orgs != null && !orgs.isEmpty()) {
			QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgs, false);
			if (orgFilter != null) {
				filters.add(orgFilter);
			}
		}
		Map<Long, Long> parentOf = new HashMap<>();
		Map<Long, Long> leafMid = new HashMap<>();
		List<Long> roots = new ArrayList<>();
		try (DataSet ds = QueryServiceHelper.queryDataSet(RptUtil.class.getName() + ".leaf", "bd_accountview", "id,masterid,parent,number,isleaf",
				filters.toArray(new QFilter[0]), null)) {
			for (Row row : ds) {
				Long id = row.getLong("id");
				parentOf.put(id, row.getLong("parent"));
				if (Boolean.TRUE.equals(row.getBoolean("isleaf"))) {
					leafMid.put(id, row.getLong("masterid"));
				}
				if (numbers.contains(row.getString("number"))) {
					roots.add(id);
				}
			}
		}
		for (Map.Entry<Long, Long> leaf : leafMid.entrySet()) {
			Long id = leaf.getKey();
			for (int i = 0; id != null && id != 0L && i < 64; i++, id = parentOf.get(id)) {
				if (roots.contains(id)) {
					result.put(leaf.getKey(), leaf.getValue());
					break;
				}
			}
		}
		return result;
	}

	/** Name and number by id of a base data entity. */
	public static Map<Long, Tuple<String, String>> getIdNameMap(String entityId, Set<Long> ids) {
		Map<Long, Tuple<String, String>> result = new HashMap<>();
		if (entityId == null || ids == null || ids.isEmpty()) {
			return result;
		}
		try (DataSet ds = QueryServiceHelper.queryDataSet(RptUtil.class.getName() + ".getIdNameMap", entityId, "id,name,number",
				new QFilter[] {new QFilter("id", "in", ids)}, null)) {
			for (Row row : ds) {
				result.put(row.getLong("id"), new Tuple<>(row.getString("name"), row.getString("number")));
			}
		}
		return result;
	}

	/** The key of an assist group used on a date in an org, e.g. 100_20240131_7. */
	public static String buildAssgrpKey(Long org, Date bookedDate, Long assgrp) {
		return org + "_" + (bookedDate == null ? "" : new SimpleDateFormat("yyyyMMdd").format(bookedDate)) + "_" + assgrp;
	}

	/**
	 * The assist types used by the assist groups, one map each with the type's "number" (its flex
	 * field, the column key) and "name".
	 */
	public static List<Map<String, String>> getAllAssgrpName(Set<Long> assgrpIds) {
		Set<String> types = new TreeSet<>(getAssgrpValues(assgrpIds).columnKeySet());
		Map<String, FlexProperty> props = FlexUtils.batchGetFlexProperty(types.toArray(new String[0]));
		List<Map<String, String>> result = new ArrayList<>(types.size());
		for (String type : types) {
			Map<String, String> map = new LinkedHashMap<>(2);
			FlexProperty prop = props.get(type);
			map.put("number", type);
			map.put("name", prop == null || prop.getName() == null ? type : prop.getName().toString());
			result.add(map);
		}
		return result;
	}

	/**
	 * The values of the assist groups used per org and date, by the assgrp key, then the flex
	 * field, then the property shown (flexFieldAndPropMap; the flex field itself, i.e. the value's
	 * name, when none is given): base data values by their name, typed values as they are.
	 */
	public static Map<String, Map<String, Map<String, String>>> getAssgrpNameById(Table<Long, Date, Set<Long>> orgBookedDateAssgrpId,
			Map<String, List<String>> flexFieldAndPropMap) {
		Set<Long> all = new HashSet<>();
		orgBookedDateAssgrpId.values().forEach(all::addAll);
		Table<Long, String, Object> values = getAssgrpValues(all);
		Map<String, FlexProperty> props = FlexUtils.batchGetFlexProperty(values.columnKeySet().toArray(new String[0]));
		Map<String, Map<Object, ValueNames>> names = new HashMap<>();
		for (String type : values.columnKeySet()) {
			FlexProperty prop = props.get(type);
			List<String> fields = flexFieldAndPropMap.getOrDefault(type, Collections.singletonList(type));
			Map<Object, ValueNames> byId = new HashMap<>();
			if (prop != null && prop.getValueSource() != null && !"3".equals(prop.getValueType())) {
				Set<Object> ids = new HashSet<>(values.column(type).values());
				String sel = "id,name" + fields.stream().filter(f -> !f.equals(type) && !"name".equals(f)).map(f -> "," + f).reduce("", String::concat);
				try (DataSet ds = QueryServiceHelper.queryDataSet(RptUtil.class.getName() + ".assgrp", prop.getValueSource(), sel,
						new QFilter[] {new QFilter("id", "in", ids)}, null)) {
					for (Row row : ds) {
						byId.put(row.getLong("id"), new ValueNames(row, fields, type));
					}
				}
			}
			names.put(type, byId);
		}
		Map<String, Map<String, Map<String, String>>> result = new HashMap<>();
		for (Table.Cell<Long, Date, Set<Long>> cell : orgBookedDateAssgrpId.cellSet()) {
			for (Long assgrp : cell.getValue()) {
				Map<String, Map<String, String>> flexMap = new HashMap<>();
				values.row(assgrp).forEach((type, value) -> {
					ValueNames view = names.get(type).get(value);
					Map<String, String> propVals = view != null ? view.values : Collections.singletonMap(type, value == null ? null : value.toString());
					flexMap.put(type, propVals);
				});
				result.put(buildAssgrpKey(cell.getRowKey(), cell.getColumnKey(), assgrp), flexMap);
			}
		}
		return result;
	}

	/** The property values read for one base data value. */
	private static final class ValueNames {
		private final Map<String, String> values = new HashMap<>();

		private ValueNames(Row row, List<String> fields, String type) {
			for (String field : fields) {
				Object v = row.get(field.equals(type) ? "name" : field);
				values.put(field, v == null ? null : v.toString());
			}
		}
	}

	/** Assist group id, assist type (flex field), value: from the base data and the typed assists. */
	private static Table<Long, String, Object> getAssgrpValues(Set<Long> assgrpIds) {
		Table<Long, String, Object> table = HashBasedTable.create();
		if (assgrpIds == null || assgrpIds.isEmpty()) {
			return table;
		}
		for (String entity : new String[] {"gl_assist_bd", "gl_assist_txt"}) {
			try (DataSet ds = QueryServiceHelper.queryDataSet(RptUtil.class.getName() + ".assist", entity, "hg,asstype,assval",
					new QFilter[] {new QFilter("hg", "in", assgrpIds)}, null)) {
				for (Row row : ds) {
					Object value = row.get("assval");
					if (row.getString("asstype") != null && value != null) {
						table.put(row.getLong("hg"), row.getString("asstype"), value);
					}
				}
			}
		}
		return table;
	}
}
