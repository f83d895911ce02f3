package kd.fi.gl.report.subledger.export.cms;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.entity.report.FilterInfo;
import kd.fi.gl.report.subledger.export.SubLedgerRow;

/**
 * Common-assist columns (comassist1, comassist2...) of the filter's account table. With common
 * assist summary on, each one is a grouping dimension after the account, read from the voucher
 * entry and from the balance.
 */
public class ComAssistColumnManager extends SubLedgerColumnManager {

	/**
	 * Set by enable(): the common-assist keys grouped for this query.
	 */
	private List<String> keys = new LinkedList<>();

	@Override
	public List<Field> getFields() {
		return keys.stream().map(key -> new Field(key, DataType.LongType)).collect(Collectors.toList());
	}

	@Override
	public void addDimensionFields(List<String> theirs) {
		theirs.addAll(keys);
	}

	@Override
	public Set<String> getVoucherSelectors() {
		Set<String> res = super.getVoucherSelectors();
		keys.forEach(key -> res.add("entries." + key + " " + key));
		return res;
	}

	@Override
	public Set<String> getBeginBalSelectors() {
		Set<String> res = super.getBeginBalSelectors();
		res.addAll(keys);
		return res;
	}

	@Override
	public Set<String> getYearBalSelectors() {
		Set<String> res = super.getYearBalSelectors();
		res.addAll(keys);
		return res;
	}

	@Override
	public void fillRow(Row sourceRow, SubLedgerRow row) {
		// the same for every row type; a missing value stays 0
		for (String key : keys) {
			Long value = sourceRow.getLong(key);
			row.setValue(row.getRowMeta().getFieldIndex(key), value == null ? 0L : value);
		}
	}

	@Override
	public boolean enable(FilterInfo filterInfo) {
		keys = context.getComAssistTable().getComAssistForGroup(context.getStateChart().showComAssistSummary())
				.stream().map(commonAssist -> commonAssist.key).collect(Collectors.toList());
		return !keys.isEmpty();
	}
}
