/*
 * collectData maps each fetched row and passes it to collect, which sums it into the schema
 * chains. An exception is logged and stored under the thread's name in a concurrent map rather
 * than thrown, and getErrorMap exposes these errors. finish merges the leaf and parent chains into
 * one map, summing rows with equal keys, and appends the totals. It then left-joins the account
 * attributes on master id and sorts by whichever of number, currency, org, assist group and unit
 * are present.
 */
package kd.fi.gl.report.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.dataset.GroupKey;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.util.GLUtil;

/**
 * Collects the daily report rows fetched from vouchers, balances and balance logs (account master
 * id first): each row goes into the leaf schema chain when its account is within the shown level,
 * into the parent schema chain for each shown ancestor, and into the totals. finish merges them
 * and adds the account number, name, level and direction.
 */
public class DailyRptCollector {

	private static final Log logger = LogFactory.getLog(DailyRptCollector.class);

	private final CollectorParam param;
	private final SumSchema sumSchema;
	private final MulOrgQPRpt qpRpt;
	private final Map<Object, TreeNode> accMasterIdMap;
	private final Map<String, String> errorMap = new ConcurrentHashMap<>();

	public DailyRptCollector(CollectorParam param) {
		this.param = param;
		this.sumSchema = param.getSumSchema();
		this.qpRpt = param.getParam();
		this.accMasterIdMap = param.getAccMasterIdMap();
	}

	public Map<String, String> getErrorMap() {
		return errorMap;
	}

	public void collectData(DataSet dataSet, DataFetchFunction function) {
		try {
			for (Row row : dataSet) {
				Object[] data = function.fetch(row);
				if (data != null) {
					collect(data);
				}
			}
		} catch (Exception e) {
			logger.error("DailyRptCollector collect error", e);
			// The loop ends for this data set; rows collected so far stay in the schemas.
			errorMap.put(Thread.currentThread().getName(), GLUtil.printError(e));
		}
	}

	public void collect(Object[] data) {
		// data[0] holds the account master id; rows whose account is not in the map are dropped.
		TreeNode node = accMasterIdMap.get(data[0]);
		if (node == null) {
			return;
		}
		// With the level limit at 2, a level-3 account's row skips the leaf schema, but its
		// level-2 and level-1 ancestors each get a copy below. With leaf-only shown, only leaves
		// go in and no ancestor copies are made.
		if (qpRpt.isShowLeafAccount() ? Boolean.TRUE.equals(node.getPropValue("isleaf")) : inLevel(node)) {
			DataSchema leaf = sumSchema.getLeafDataSchema();
			leaf.outPutData(data, x -> filterAssistAndQty(node), true);
			outPutDim(leaf.getParent(), data);
		}
		if (!qpRpt.isShowLeafAccount()) {
			for (TreeNode parent = node.getParent(); parent != null; parent = parent.getParent()) {
				if (inLevel(parent)) {
					// The clone keeps the leaf row intact when column 0 is switched to the
					// ancestor's master id; it is shallow, so only this slot may be changed.
					Object[] parentValue = data.clone();
					parentValue[0] = parent.getMasterId();
					DataSchema parentSchema = sumSchema.getParentDataSchema();
					parentSchema.outPutData(parentValue, x -> !qpRpt.isShowQty() || Boolean.TRUE.equals(node.getPropValue("isqty")), true);
					outPutDim(parentSchema.getParent(), parentValue);
				}
			}
		}
		if (!qpRpt.isOnlyShowDetailData() && sumSchema.getTotalDataSchema() != null) {
			// Totals take the raw row whatever its account's level.
			sumSchema.getTotalDataSchema().outPutData(data);
		}
	}

	private boolean inLevel(TreeNode node) {
		Integer level = node.getPropValue("level");
		// An account with no level counts as within the limit.
		return level == null || level <= qpRpt.getAccountLevel();
	}

	/**
	 * With assists or quantities shown, the detail row of an account without them is left out (its
	 * account row, from the dimension schemas, carries it).
	 */
	private boolean filterAssistAndQty(TreeNode node) {
		// Reads as onlyDetail or (neither assists nor quantities shown); in either case every
		// account's detail row is kept.
		if (qpRpt.isOnlyShowDetailData() || !qpRpt.isShowAssist() && !qpRpt.isShowQty()) {
			return true;
		}
		return qpRpt.isShowAssist() && Boolean.TRUE.equals(node.getPropValue("isLeafHasAssist"))
				|| qpRpt.isShowQty() && Boolean.TRUE.equals(node.getPropValue("isLeafHasQty"));
	}

	private void outPutDim(DataSchema schema, Object[] value) {
		if (schema != null && !qpRpt.isOnlyShowDetailData()) {
			schema.outPutData(value);
			// Each coarser schema in the chain gets the same row.
			outPutDim(schema.getParent(), value);
		}
	}

	public DataSet finish() {
		Map<GroupKey, Object[]> all = new HashMap<>();
		putAll(all, sumSchema.getLeafDataSchema());
		putAll(all, sumSchema.getParentDataSchema());
		RowMeta rowMeta = param.getRowMeta();
		List<Object[]> rows = new ArrayList<>(all.values());
		if (sumSchema.getTotalDataSchema() != null) {
			// Totals are appended as they are, without merging into the other rows.
			rows.addAll(sumSchema.getTotalDataSchema().getData().values());
		}
		DataSet ds = Algo.create(getClass().getName()).createDataSet(rows.iterator(), rowMeta);
		DataSet accounts = getAccountSet();
		// A LEFT join keeps rows whose master id has no account, leaving number, name, level, leaf
		// flag and direction null.
		ds = ds.join(accounts, JoinType.LEFT).on("account", "accmid")
				.select(rowMeta.getFieldNames(), new String[] {"number", "name", "level", "isleaf", "dc"}).finish();
		List<String> order = new ArrayList<>();
		for (String field : new String[] {"number", "currencyid", "orgid", "assgrp", "measureunit"}) {
			if (ds.getRowMeta().getFieldIndex(field, false) != -1) {
				order.add(field);
			}
		}
		return ds.orderBy(order.toArray(new String[0]));
	}

	private void putAll(Map<GroupKey, Object[]> all, DataSchema schema) {
		for (; schema != null; schema = schema.getParent()) {
			final DataSchema s = schema;
			// Keys start with the schema key, so only schemas grouping on the same fields merge.
			// sum adds into the array already in the map, which is the row stored by the schema
			// that put it first.
			s.getData().forEach((k, v) -> all.merge(k, v, s::sum));
		}
	}

	private DataSet getAccountSet() {
		Map<Long, String> names = new HashMap<>();
		String nameField = qpRpt.isShowAccountFullName() ? "fullname" : "name";
		// Names are looked up by account id; a node whose id is not in the id map gets a null
		// name.
		QFilter filter = new QFilter("id", "in", param.getAccIdMap().keySet());
		for (DynamicObject acc : QueryServiceHelper.query("bd_accountview", "id," + nameField, filter.toArray())) {
			names.put(acc.getLong("id"), acc.getString(nameField));
		}
		RowMeta meta = RowMetaFactory.createRowMeta(new String[] {"accmid", "number", "name", "level", "isleaf", "dc"},
				new DataType[] {DataType.LongType, DataType.StringType, DataType.StringType, DataType.IntegerType, DataType.BooleanType, DataType.StringType});
		List<Object[]> rows = new ArrayList<>();
		// One row per account in the master id map, keyed by master id to match the join on
		// account.
		for (TreeNode node : accMasterIdMap.values()) {
			rows.add(new Object[] {node.getMasterId(), node.getPropValue("number"), names.get(node.getId()), node.getPropValue("level"),
					node.getPropValue("isleaf"), node.getPropValue("dc")});
		}
		return Algo.create(getClass().getName() + ".account").createDataSet(rows.iterator(), meta);
	}
}
