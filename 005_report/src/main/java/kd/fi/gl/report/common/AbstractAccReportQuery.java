/*
 * Loads the accounts once in the constructor, so the maps are ready before any subclass code runs;
 * sumSchema is not set here and stays null until a subclass assigns it. initAccount reads the end
 * period's end date, fetches the account table's accounts visible to the queried org, and keeps
 * only the chosen subtrees if any are chosen. It then builds nodes for versions in force on that
 * date and one node per master id. Parent links are set only after every node exists.
 */
package kd.fi.gl.report.common;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.QueryParamRpt;

/**
 * Base of the account report queries: loads the accounts of the queried account table once and
 * keeps them as trees by id, master id and number (the versions in force at the end period's end
 * date), and every version of the queried accounts by master id. With accounts chosen in the
 * filter, the queried accounts are those and all accounts under them.
 */
public abstract class AbstractAccReportQuery implements IReportQuery {

	private static final String ACC_SEL = "id,masterid,parent,number,level,isleaf,dc,isassist,isqty,startdate,enddate";

	protected QueryParamRpt qpRpt;
	protected SumSchema sumSchema;
	private final Map<Object, TreeNode> idMap = new HashMap<>();
	private final Map<Object, TreeNode> masterIdMap = new HashMap<>();
	private final Map<Object, TreeNode> allMasterIdMap = new HashMap<>();
	private final Map<Object, TreeNode> accNumIdMap = new HashMap<>();

	protected AbstractAccReportQuery(QueryParamRpt qpRpt) {
		this.qpRpt = qpRpt;
		initAccount();
	}

	private void initAccount() {
		DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter("id", "=", qpRpt.getEndPeriod()).toArray());
		// Without a period the date is null, and isInForce then treats every version as in force;
		// among several versions of one master id, the one met last in the map's order wins.
		Date endDate = period == null ? null : period.getDate("enddate");
		QFilter filter = new QFilter("accounttable", "=", qpRpt.getAccountTable());
		// A null org filter leaves the account table filter unnarrowed.
		QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", qpRpt.getPorg());
		if (orgFilter != null) {
			filter.and(orgFilter);
		}
		Map<Long, Row> rows = new HashMap<>();
		try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName() + ".account", "bd_accountview", ACC_SEL, filter.toArray(), "number")) {
			for (Row row : ds) {
				// Keyed by id; because this is a HashMap, the number order of the query is not
				// kept.
				rows.put(row.getLong("id"), row);
			}
		}
		Set<Long> chosen = qpRpt.getMasterIdSet();
		Map<Long, Long> midOf = new HashMap<>();
		// Maps each id to its master id, so the all-versions tree can point at a parent's master
		// id.
		rows.values().forEach(r -> midOf.put(r.getLong("id"), r.getLong("masterid")));
		Map<String, TreeNode> numMap = new HashMap<>();
		Map<TreeNode, String> parentNum = new HashMap<>();
		for (Row row : rows.values()) {
			// A null chosen set keeps every row; otherwise a row stays only if it or an ancestor
			// is chosen.
			if (chosen != null && !isUnder(row, rows, chosen)) {
				continue;
			}
			Long mid = row.getLong("masterid");
			// Null when the parent was not fetched, for example when it falls outside the org
			// filter.
			Row parent = rows.get(row.getLong("parent"));
			if (isInForce(row, endDate)) {
				TreeNode node = newNode(row.getLong("id"), mid, row);
				node.setParentId(row.getLong("parent"));
				idMap.put(node.getId(), node);
				masterIdMap.put(mid, node);
				accNumIdMap.put(row.getString("number"), node);
				numMap.put(row.getString("number"), node);
				// The parent is stored by number, so the link resolves to whichever in-force node
				// carries that number once all nodes exist.
				parentNum.put(node, parent == null ? null : parent.getString("number"));
			}
			// The first version met for a master id is kept until an in-force version replaces it,
			// so an in-force version wins over one that is not.
			if (!allMasterIdMap.containsKey(mid) || isInForce(row, endDate)) {
				TreeNode node = newNode(mid, mid, row);
				node.setParentId(parent == null ? null : midOf.get(parent.getLong("id")));
				allMasterIdMap.put(mid, node);
			}
		}
		// Done after the loop because a parent's node may be created after its child's.
		parentNum.forEach((node, pnum) -> node.setParent(pnum == null ? null : numMap.get(pnum)));
		for (TreeNode node : allMasterIdMap.values()) {
			// A parent outside the kept set, such as one above a chosen account, gives null and
			// makes the node a root.
			node.setParent(node.getParentId() == null ? null : allMasterIdMap.get(node.getParentId()));
		}
	}

	private static TreeNode newNode(Long id, Long mid, Row row) {
		TreeNode node = new TreeNode(id);
		node.setMasterId(mid);
		node.setPropValue("number", row.getString("number"));
		node.setPropValue("level", row.getInteger("level"));
		node.setPropValue("isleaf", Boolean.TRUE.equals(row.getBoolean("isleaf")));
		node.setPropValue("dc", row.getString("dc"));
		node.setPropValue("isLeafHasAssist", Boolean.TRUE.equals(row.getBoolean("isassist")));
		node.setPropValue("isLeafHasQty", Boolean.TRUE.equals(row.getBoolean("isqty")));
		return node;
	}

	private static boolean isInForce(Row row, Date date) {
		Date start = row.getDate("startdate");
		Date end = row.getDate("enddate");
		// Both bounds are inclusive and either may be null, meaning open: a version ending on the
		// date is still in force.
		return date == null || ((start == null || !start.after(date)) && (end == null || !end.before(date)));
	}

	/** Whether the account or one of its ancestors has a chosen master id. */
	private static boolean isUnder(Row row, Map<Long, Row> rows, Set<Long> chosen) {
		Set<Long> seen = new HashSet<>();
		// seen stops the walk on a parent cycle; a missing parent ends it.
		for (Row r = row; r != null && seen.add(r.getLong("id")); r = rows.get(r.getLong("parent"))) {
			if (chosen.contains(r.getLong("masterid"))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public QueryParamRpt getQueryParam() {
		return qpRpt;
	}

	@Override
	public SumSchema getSumSchema() {
		return sumSchema;
	}

	@Override
	public Map<Object, TreeNode> getIdMap() {
		return idMap;
	}

	@Override
	public Map<Object, TreeNode> getMasterIdMap() {
		return masterIdMap;
	}

	@Override
	public Map<Object, TreeNode> getAllMasterIdMap() {
		return allMasterIdMap;
	}

	@Override
	public Map<Object, TreeNode> getAccNumIdMap() {
		return accNumIdMap;
	}
}
