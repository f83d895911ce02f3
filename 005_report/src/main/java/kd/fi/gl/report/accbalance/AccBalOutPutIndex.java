/*
 * Resolves once, from the report's row meta, the column positions the account balance collector
 * reads and writes. The int arrays follow the order of getTypes, while the lists gather every
 * amount kind, the report currency included, for the base class's year, end, count and balance
 * hooks.
 */
package kd.fi.gl.report.accbalance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.RowMeta;
import kd.fi.gl.report.common.OutPutIndex;

/**
 * Positions in the account balance output row: the group fields, the count, and per amount kind
 * (getTypes, paired by position with the selectors' arrays) the year-begin, begin, period, year
 * and end amounts. A balance is first put net on its debit side; the collector then nets each
 * debit/credit pair.
 */
public class AccBalOutPutIndex extends OutPutIndex {

	/**
	 * Comma-separated amount kinds without rpt, such as "local,for,qty"; it fixes the order of
	 * every int array.
	 */
	private final String types;
	private final int[] groupIndexes;
	private final int[] yearBDebitIndexes;
	private final int[] beginDebitIndexes;
	private final int[] debitIndexes;
	private final int[] creditIndexes;
	private final int[] yearDebitIndexes;
	private final int[] yearCreditIndexes;
	private final int[] endDebitIndexes;
	private final Map<Integer, Integer> rptLocalIndexMap = new HashMap<>(16);
	private final List<Integer> yearIndexes;
	private final List<Integer> endIndexes;
	private final List<Integer> debitBalanceIndexes;
	private final List<Integer> creditBalanceIndexes;

	public AccBalOutPutIndex(RowMeta rowMeta, String[] groupByFields, String types) {
		super(rowMeta);
		this.types = types;
		// A group field missing from the row meta gets the index -1.
		groupIndexes = Arrays.stream(groupByFields).mapToInt(this::index).toArray();
		// These arrays keep -1 for a kind the row lacks, unlike all(), which drops it.
		yearBDebitIndexes = indexes("yearbdebit");
		beginDebitIndexes = indexes("begindebit");
		debitIndexes = indexes("debit");
		creditIndexes = indexes("credit");
		yearDebitIndexes = indexes("yeardebit");
		yearCreditIndexes = indexes("yearcredit");
		endDebitIndexes = indexes("enddebit");
		// Pairs each report-currency column with its local twin: with rpt shown, debitrpt maps to
		// debitlocal and endcreditrpt to endcreditlocal; without rpt the map stays empty.
		for (String prefix : AccBalReportQuery.PREFIXES) {
			for (String dc : new String[] {"debit", "credit"}) {
				if (index(prefix + dc + "rpt") != -1) {
					rptLocalIndexMap.put(index(prefix + dc + "rpt"), index(prefix + dc + "local"));
				}
			}
		}
		// The balance lists take the year-begin, begin and end columns but none of the period or
		// year movements.
		yearIndexes = all("yearbdebit", "yearbcredit");
		endIndexes = all("enddebit", "endcredit");
		debitBalanceIndexes = all("yearbdebit", "begindebit", "enddebit");
		creditBalanceIndexes = all("yearbcredit", "begincredit", "endcredit");
	}

	private int[] indexes(String prefix) {
		return Arrays.stream(types.split(",")).mapToInt(t -> index(prefix + t)).toArray();
	}

	/** Every amount kind (the report currency too) of the prefixes. */
	private List<Integer> all(String... prefixes) {
		// With types "local,for" and prefixes enddebit and endcredit, this collects enddebitlocal,
		// enddebitfor, enddebitrpt, endcreditlocal, endcreditfor and endcreditrpt in that order,
		// then drops the rpt positions when the report currency is not in the row.
		List<Integer> list = new ArrayList<>();
		for (String prefix : prefixes) {
			for (String t : (types + ",rpt").split(",")) {
				list.add(index(prefix + t));
			}
		}
		return list.stream().filter(i -> i != -1).collect(Collectors.toList());
	}

	@Override
	public String getTypes() {
		return types;
	}

	public int[] getGroupIndexes() {
		return groupIndexes;
	}

	public int[] getYearBDebitIndexes() {
		return yearBDebitIndexes;
	}

	public int[] getBeginDebitIndexes() {
		return beginDebitIndexes;
	}

	public int[] getDebitIndexes() {
		return debitIndexes;
	}

	public int[] getCreditIndexes() {
		return creditIndexes;
	}

	public int[] getYearDebitIndexes() {
		return yearDebitIndexes;
	}

	public int[] getYearCreditIndexes() {
		return yearCreditIndexes;
	}

	public int[] getEndDebitIndexes() {
		return endDebitIndexes;
	}

	/** Report currency position to the local currency position it is converted from. */
	public Map<Integer, Integer> getRptLocalIndexMap() {
		return rptLocalIndexMap;
	}

	@Override
	public List<Integer> getYearIndexes() {
		return yearIndexes;
	}

	@Override
	public List<Integer> getEndIndexes() {
		return endIndexes;
	}

	@Override
	public List<Integer> getCountIndexes() {
		// An empty list when the row has no count column.
		return getCountIndex() == -1 ? Collections.emptyList() : Collections.singletonList(getCountIndex());
	}

	@Override
	public List<Integer> getDebitBalanceIndexes() {
		return debitBalanceIndexes;
	}

	@Override
	public List<Integer> getCreditBalanceIndexes() {
		return creditBalanceIndexes;
	}
}
