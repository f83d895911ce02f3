/*
 * Computes once, at construction, the positions in the report's row meta that the sub-ledger code
 * reads and writes. The types string drives the debit, credit and end arrays, so element i of each
 * refers to the same amount kind. The sort list starts with the group positions, then period, date
 * string and row index, then the user's sort or a default, and ends with voucher id and entry seq.
 * Fields absent from the row meta are dropped from both the group and the sort list.
 */
package kd.fi.gl.report.subledger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.enums.SubLedgerSortFieldEnum;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.common.OutPutIndex;

/**
 * Positions in the sub-ledger output row: dimensions, row kind fields, the debit, credit and end
 * amounts per amount kind, the ledger group (the fields one running balance is kept for) and the
 * sort keys ("index|1" ascending, "index|-1" descending, "index|dc" by the selected account's
 * direction).
 */
public class SubLedgerOutPutIndex extends OutPutIndex {

	private final QueryParamRpt qpRpt;
	private final String types;
	private final int[] debitIndexes;
	private final int[] creditIndexes;
	private final int[] endIndexes;
	private final Map<Integer, Integer> rptLocalIndexMap = new HashMap<>(4);
	private int[] grpIndexes;
	private List<String> orderIndexes;

	public SubLedgerOutPutIndex(SubLedgerReportQuery reportQuery) {
		super(reportQuery.getRowMeta());
		this.qpRpt = reportQuery.getQueryParam();
		// With currency and quantity shown this gives "local,for,qty"; with neither it is just
		// "local".
		types = "local" + (qpRpt.isQueryCurrency() ? ",for" : "") + (qpRpt.isShowQty() ? ",qty" : "");
		debitIndexes = indexes("debit");
		creditIndexes = indexes("credit");
		endIndexes = indexes("end");
		// Maps e.g. the debitrpt position to the debitlocal position; without the report currency
		// option the map stays empty.
		if (qpRpt.isShowRpt()) {
			for (String pre : new String[] {"debit", "credit", "end"}) {
				rptLocalIndexMap.put(index(pre + "rpt"), index(pre + "local"));
			}
		}
		List<String> grp = new ArrayList<>();
		grp.add("org");
		if (qpRpt.isShowComAssistSum()) {
			grp.addAll(qpRpt.getCommonAssistsForGroup());
		}
		grp.add("account");
		grp.add("currency");
		if (qpRpt.isShowSumQty()) {
			grp.add("measureunit");
		}
		// index gives -1 for a field missing from the row meta, and the filter drops it, so a
		// group never holds -1.
		grpIndexes = grp.stream().mapToInt(this::index).filter(i -> i != -1).toArray();
		initOrder(reportQuery.getSortEntry());
	}

	private void initOrder(List<Object> sortEntry) {
		// A LinkedHashSet keeps insertion order and drops an entry already added, so an earlier
		// position and direction wins over a later identical one.
		Set<String> order = new LinkedHashSet<>();
		for (int i : grpIndexes) {
			order.add(i + "|1");
		}
		for (String field : new String[] {"period", "bookeddatestr", "rowindex"}) {
			order.add(index(field) + "|1");
		}
		if (sortEntry == null || sortEntry.isEmpty()) {
			// Without a user sort the rows go by booked date, voucher type number and voucher
			// number, all ascending.
			order.addAll(Arrays.asList(index("bookeddate") + "|1", index("vtnumber") + "|1", index("voucherno") + "|1"));
		} else {
			for (Object obj : sortEntry) {
				DynamicObject sort = (DynamicObject) obj;
				String field = sort.getString("fieldcombo");
				// Any sort value other than desc, case ignored and null included, sorts ascending.
				String dir = "desc".equalsIgnoreCase(sort.getString("sortcombo")) ? "-1" : "1";
				SubLedgerSortFieldEnum e = SubLedgerSortFieldEnum.getSubLedgerSortFieldByNum(field);
				// The direction sort gets "dc" instead of 1 or -1, so the selected account's
				// direction decides the order.
				if (e == SubLedgerSortFieldEnum.DC) {
					order.add(index("entrydc") + "|dc");
					continue;
				}
				// A field not in the enum keeps the text after its first dot, e.g. "a.b" gives
				// "b"; with no dot indexOf gives -1 and substring(0) keeps the whole field. Enum
				// values other than the three named map to voucherno.
				String col = e == null ? field.substring(field.indexOf('.') + 1)
						: e == SubLedgerSortFieldEnum.BOOKDATE ? "bookeddate" : e == SubLedgerSortFieldEnum.BIZDATE ? "bizdate"
						: e == SubLedgerSortFieldEnum.TYPENUMBER ? "vtnumber" : "voucherno";
				if (index(col) != -1) {
					order.add(index(col) + "|" + dir);
				}
			}
		}
		order.add(index("voucherid") + "|1");
		order.add(index("accountseq") + "|1");
		// Drops entries whose position is -1, i.e. fields missing from the row meta, such as
		// accountseq when it is not in the output.
		order.removeIf(x -> x.startsWith("-1|"));
		orderIndexes = new ArrayList<>(order);
	}

	private int[] indexes(String prefix) {
		return Arrays.stream(types.split(",")).mapToInt(t -> index(prefix + t)).toArray();
	}

	@Override
	public String getTypes() {
		return types;
	}

	public int getComAssistIndex(int num) {
		return index(qpRpt.getCommonAssists().get(num).key);
	}

	public int[] getDebitIndexes() {
		return debitIndexes;
	}

	public int[] getCreditIndexes() {
		return creditIndexes;
	}

	public int[] getEndIndexesArr() {
		return endIndexes;
	}

	/** Report currency position to the local currency position it is converted from. */
	public Map<Integer, Integer> getRptLocalIndexMap() {
		return rptLocalIndexMap;
	}

	public int getRowTypeIndex() {
		return index("rowtype");
	}

	public int getRowIndex() {
		return index("rowindex");
	}

	public int getBookDateIndex() {
		return index("bookeddate");
	}

	public int getBookDateStrIndex() {
		return index("bookeddatestr");
	}

	public int getVouIdIndex() {
		return index("voucherid");
	}

	public int getAccountSeqIndex() {
		return index("accountseq");
	}

	public int getOpAccountIndex() {
		return index("opaccount");
	}

	public int getOpAssgrpIndex() {
		return index("opassgrp");
	}

	public int[] getGrpIndexes() {
		return grpIndexes;
	}

	public void setGrpIndexes(int[] grpIndexes) {
		this.grpIndexes = grpIndexes;
	}

	public List<String> getOrderIndexes() {
		return orderIndexes;
	}

	public void setOrderIndexes(List<String> orderIndexes) {
		this.orderIndexes = orderIndexes;
	}
}
