package kd.fi.gl.report.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Helpers of the report queries: null-safe arithmetic on amount values, filter splitting and the
 * leaf accounts under account numbers.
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
}
