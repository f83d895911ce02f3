package kd.fi.gl.report.accbalance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.AbstractAccReportQuery;
import kd.fi.gl.report.common.DataSchema;
import kd.fi.gl.report.common.SumSchema;

/**
 * Query model of the account balance report: the group-by fields (balance field names), the
 * output row (group fields, count, then year-begin, begin, period, year and end debit and credit
 * per amount kind) and the sum schemas: details by all group fields (when assists, quantities or
 * common assists are shown) summed up to account level, parent accounts (by measure unit when
 * quantities are shown) likewise, in the org tree also over all orgs, and the totals.
 */
public class AccBalReportQuery extends AbstractAccReportQuery {

	static final String[] PREFIXES = {"yearb", "begin", "", "year", "end"};
	private static final String[] DIM = {"account", "currency", "org", "period"};
	private static final String[] ACC = {"account", "currency", "period"};

	private final String[] groupByFields;
	private final RowMeta rowMeta;
	private final AccBalOutPutIndex outPutIndex;

	public AccBalReportQuery(MulOrgQPRpt qpRpt) {
		super(qpRpt);
		List<String> grp = new ArrayList<>(8);
		grp.add("account");
		if (qpRpt.isQueryCurrency()) {
			grp.add("currency");
		}
		if (qpRpt.isShowOrg() || qpRpt.isShowOrgTree()) {
			grp.add("org");
		}
		if (qpRpt.isShowAssist()) {
			grp.add("assgrp");
		}
		if (qpRpt.isShowQty()) {
			grp.add("measureunit");
		}
		if (qpRpt.isShowPeriod()) {
			grp.add("period");
		}
		if (qpRpt.isShowComassist()) {
			grp.addAll(qpRpt.getCommonAssistKeys());
		}
		groupByFields = grp.toArray(new String[0]);
		String types = "local" + (qpRpt.isQueryCurrency() ? ",for" : "") + (qpRpt.isShowQty() ? ",qty" : "");
		List<Field> fields = new ArrayList<>(64);
		grp.forEach(f -> fields.add(new Field(f, DataType.LongType)));
		fields.add(new Field("count", DataType.IntegerType));
		String amountTypes = types + (qpRpt.isShowRpt() ? ",rpt" : "");
		for (String prefix : PREFIXES) {
			for (String dc : new String[] {"debit", "credit"}) {
				for (String t : amountTypes.split(",")) {
					fields.add(new Field(prefix + dc + t, DataType.BigDecimalType));
				}
			}
		}
		rowMeta = new RowMeta(fields.toArray(new Field[0]));
		outPutIndex = new AccBalOutPutIndex(rowMeta, groupByFields, types);
		sumSchema = initSumSchema(qpRpt, amountTypes);
	}

	private SumSchema initSumSchema(MulOrgQPRpt qpRpt, String amountTypes) {
		List<String> sumBy = new ArrayList<>(64);
		List<String> totalSumBy = new ArrayList<>(64);
		sumBy.add("count");
		totalSumBy.add("count");
		for (String prefix : PREFIXES) {
			for (String dc : new String[] {"debit", "credit"}) {
				for (String t : amountTypes.split(",")) {
					sumBy.add(prefix + dc + t);
					if (!"qty".equals(t)) {
						totalSumBy.add(prefix + dc + t);
					}
				}
			}
		}
		String[] sums = sumBy.toArray(new String[0]);
		DataSchema leaf = qpRpt.isShowAssist() || qpRpt.isShowQty() || qpRpt.isShowComassist() ? schema(groupByFields, sums) : null;
		leaf = put(leaf, schema(DIM, sums));
		DataSchema parent = qpRpt.isShowQty() ? schema(new String[] {"account", "currency", "org", "period", "measureunit"}, sums) : null;
		parent = put(parent, schema(DIM, sums));
		// In the org tree each account also has a row over all orgs (org empty), the tree's head.
		if (qpRpt.isShowOrgTree()) {
			leaf.setParent(schema(ACC, sums));
			parent.setParent(schema(ACC, sums));
		}
		DataSchema total = schema(new String[] {"currency"}, totalSumBy.toArray(new String[0]));
		return new SumSchema(leaf, parent, total);
	}

	private static DataSchema put(DataSchema head, DataSchema next) {
		if (head == null) {
			return next;
		}
		head.setParent(next);
		return head;
	}

	private DataSchema schema(String[] groupBy, String[] sumBy) {
		return DataSchema.getDataSchema(groupBy, sumBy, rowMeta);
	}

	@Override
	public MulOrgQPRpt getQueryParam() {
		return (MulOrgQPRpt) qpRpt;
	}

	public String[] getGroupByFields() {
		return Arrays.copyOf(groupByFields, groupByFields.length);
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public AccBalOutPutIndex getOutPutIndex() {
		return outPutIndex;
	}
}
