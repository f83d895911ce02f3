package kd.fi.gl.report.common;

import java.util.Collections;
import java.util.List;

import kd.bos.algo.RowMeta;

/**
 * Positions of the output row's fields, resolved once from the output row meta (-1: not there),
 * plus the groups of amount positions the collector checks and nets.
 */
public abstract class OutPutIndex {

	private final RowMeta rowMeta;

	protected OutPutIndex(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public int getFieldCount() {
		return rowMeta.getFieldCount();
	}

	protected int index(String field) {
		return rowMeta.getFieldIndex(field, false);
	}

	/** The amount kinds, e.g. "local,for,qty". */
	public abstract String getTypes();

	public int getAccountIndex() {
		return index("account");
	}

	public int getAssgrpIndex() {
		return index("assgrp");
	}

	public int getCountIndex() {
		return index("count");
	}

	public int getOrgIndex() {
		return index("org");
	}

	public int getCurrencyIndex() {
		return index("currency");
	}

	public int getMeasureunitIndex() {
		return index("measureunit");
	}

	public int getPeriodIndex() {
		return index("period");
	}

	/** Year-begin balance positions. */
	public List<Integer> getYearIndexes() {
		return Collections.emptyList();
	}

	/** End balance positions. */
	public List<Integer> getEndIndexes() {
		return Collections.emptyList();
	}

	/** Posting count positions. */
	public List<Integer> getCountIndexes() {
		return Collections.emptyList();
	}

	/** Debit sides of the balances to net; paired by position with getCreditBalanceIndexes. */
	public List<Integer> getDebitBalanceIndexes() {
		return Collections.emptyList();
	}

	public List<Integer> getCreditBalanceIndexes() {
		return Collections.emptyList();
	}
}
