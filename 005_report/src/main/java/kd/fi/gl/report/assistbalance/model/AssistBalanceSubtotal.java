/*
 * Accumulates balance amounts for one grouping level (account, org, currency, measure unit,
 * combined assist values or grand total) and links such subtotals into a tree through nested
 * subtotals. accept folds detail rows into a running amount. merge combines two subtotals of the
 * same type, reconciling their nested children by distinguish key. collect flattens the tree in
 * pre-order and hands the tree category tag down to each level. Equality and hashing depend only
 * on the group key.
 */
package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.util.FastKey;

public class AssistBalanceSubtotal implements Serializable, Cloneable {
	private static final Log LOG = LogFactory.getLog(AssistBalanceSubtotal.class);
	// Subtotal type
	private final SubtotalType type;
	// Distinguish key of the subtotal type, e.g. account, org, currency or measure unit
    private final Object distinguishKey;
	/**
	 * Sole basis of equals and hashCode, so two subtotals are equal exactly when their group keys
	 * are equal, whatever their type or amounts.
	 */
	private final FastKey groupKey;
	/**
	 * Null until the first accept call or setAmount; merge and clone dereference it, so they
	 * expect it to be set already.
	 */
	private AssistBalanceAmountRow amount;
	private List<AssistBalanceSubtotal> nestSubtotals = new ArrayList<>(2);
	/**
	 * Only a tag; it is handed down to the nested subtotals in collect()
	 */
	private AssistTreeCategoryVO assistTreeCategoryVO = null;
	private AssistBalanceSubtotal parentPoint;
	// Detail rows
	private List<BalanceRow> detailRows = new ArrayList<>(8);
	// Sample balance key
	private final AssistBalanceKey sampleBalanceKey;

	/**
	 * Picks the distinguish key from the sample balance key according to the type. Every Total
	 * subtotal gets the same constant 0L, and any other unlisted type throws NOT_IMPLEMENT.
	 */
	public AssistBalanceSubtotal(SubtotalType type, AssistBalanceKey balanceKey, FastKey groupKey) {
		this.type = type;
		this.sampleBalanceKey = balanceKey;
		this.groupKey = groupKey;
		if (SubtotalType.Account == type) {
			this.distinguishKey = balanceKey.getAccountId();
		} else if (SubtotalType.Org == type) {
			this.distinguishKey = balanceKey.getOrgId();
		} else if (SubtotalType.Currency == type) {
			this.distinguishKey = balanceKey.currencyId;
		} else if (SubtotalType.MeasureUnit == type) {
			this.distinguishKey = balanceKey.measureUnitId;
		} else if (SubtotalType.ComAssist == type) {
			this.distinguishKey = balanceKey.comAssistVals;
		} else if (SubtotalType.Total == type) {
			this.distinguishKey = 0L;
		} else {
			throw new KDBizException(GLErrorCode.NOT_IMPLEMENT);
		}
	}

	public void accept(BalanceRow entry, boolean isSkipOriginCurrency) {
		// On the first row, the running amount starts as a zeroed clone of that row's amount, so
		// the row's own object is not changed and the following merge adds it exactly once; e.g. a
		// first row of 100 gives a clone reset to 0, then 0 + 100 = 100.
		if (null == amount) {
			try {
				this.amount = entry.getAmount().clone();
			}catch (CloneNotSupportedException e) {
				LOG.error("failed to clone on :" + e.getMessage(), e);
				throw new KDBizException("failed to clone:" + e.getMessage());
			}
			this.amount.resetToZero();
		}
		this.amount.merge(entry.getAmount(), isSkipOriginCurrency);
		// Each row is kept as well as summed, until clearDetailRows empties the list.
		this.detailRows.add(entry);
	}

	/**
	 * Flattens the tree in pre-order: a parent with children A (holding A1) and B yields [parent,
	 * A, A1, B]. On the way, each child is given this subtotal's tree category tag, overwriting
	 * its own.
	 */
	public List<AssistBalanceSubtotal> collect() {
		List<AssistBalanceSubtotal> items = new ArrayList<>(2);
		items.add(this);
		for (AssistBalanceSubtotal nestItem: nestSubtotals) {
			nestItem.setAssistTreeCategoryVO(this.assistTreeCategoryVO);
			items.addAll(nestItem.collect());
		}
		return items;
	}

	@Override
	public AssistBalanceSubtotal clone() throws CloneNotSupportedException {
		// Deep-copies the amount and nested subtotals only; detail rows, parent pointer and tree
		// category tag are not carried over, so the clone starts with an empty detail row list.
		AssistBalanceSubtotal clone = new AssistBalanceSubtotal(this.type, this.sampleBalanceKey, this.groupKey);
		clone.amount = this.amount.clone();
		if (!CollectionUtils.isEmpty(this.nestSubtotals)) {
			clone.nestSubtotals = this.nestSubtotals.stream().map(x-> {
				try {
					return x.clone();
				} catch (CloneNotSupportedException e) {
					throw new KDBizException("AssistBalanceSubtotal clone failed. ");
				}
			}).collect(Collectors.toList());
		}
		return clone;
	}

	/**
	 * Adds another subtotal of the same type into this one and then reconciles the nested level.
	 * Children are matched by distinguish key: matching ones merge recursively, and unmatched ones
	 * are cloned in, so this tree does not take over the other tree's nodes.
	 */
	public void merge(AssistBalanceSubtotal another) {
		if (this.getType() != another.getType()) {
			throw new KDBizException("can not merge with differ subtotal type:" + this.getType() + " vs. " + another.getType());
		}

		this.amount.merge(another.getAmount());
		// Nested merging runs only when this subtotal already has children, and all of them must
		// share one type.
		if (!CollectionUtils.isEmpty(nestSubtotals)) {
			SubtotalType type = nestSubtotals.get(0).getType();
			if (nestSubtotals.stream().anyMatch(x-> type != x.getType())) {
				LOG.error("inconsistent subtotal type:" + this.nestSubtotals);
				throw new KDBizException("logic error: inconsistent subtotal type");
			}

			// Collectors.toMap throws IllegalStateException if two of this subtotal's children
			// share a distinguish key.
			Map<Object, AssistBalanceSubtotal> mySubtotalMap = nestSubtotals.stream()
					.collect(Collectors.toMap(x-> x.distinguishKey, x->x));
			for (AssistBalanceSubtotal anotherTotal: another.getNestSubtotals()) {
				if (!mySubtotalMap.containsKey(anotherTotal.distinguishKey)) {
					try {
						this.nestSubtotals.add(anotherTotal.clone());
					}catch (CloneNotSupportedException e) {
						LOG.error("failed to clone on :" + e.getMessage(), e);
						throw new KDBizException("failed to clone:" + e.getMessage());
					}
				} else {
					mySubtotalMap.get(anotherTotal.distinguishKey).merge(anotherTotal);
				}
			}
			// Sorting by the string form gives a lexical order: keys 9 and 10 become "9" and "10",
			// so 10 sorts first.
			Collections.sort(nestSubtotals, new Comparator<AssistBalanceSubtotal>() {
				@Override
				public int compare(AssistBalanceSubtotal o1, AssistBalanceSubtotal o2) {
					return String.valueOf(o1.distinguishKey).compareTo(String.valueOf(o2.distinguishKey));
				}
			});
		}
	}

	public AssistTreeCategoryVO getAssistTreeCategoryVO() {
		return assistTreeCategoryVO;
	}

	public void setAssistTreeCategoryVO(AssistTreeCategoryVO assistTreeCategoryVO) {
		this.assistTreeCategoryVO = assistTreeCategoryVO;
	}

	public AssistBalanceAmountRow getAmount() {
		return amount;
	}

	public void setAmount(AssistBalanceAmountRow amount) {
		this.amount = amount;
	}

	/**
	 * Drops the kept detail rows throughout this subtree; the accumulated amounts stay as they
	 * are.
	 */
	public void clearDetailRows() {
		if (null != detailRows) {
			detailRows.clear();
		}
		for (AssistBalanceSubtotal oneNestSubtotal: nestSubtotals) {
			oneNestSubtotal.clearDetailRows();
		}
	}

	/**
	 * One output row for this subtotal plus one for each nested subtotal at any depth; a subtotal
	 * with two childless children estimates 3.
	 */
	public int estimateTargetRowCount() {
		return 1 + nestSubtotals.stream().mapToInt(x -> x.estimateTargetRowCount()).sum();
	}

	@Override
	public String toString() {
		return "SubtotalType: " + type + " | " + groupKey + " | " + distinguishKey + ", Value:" + amount;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		AssistBalanceSubtotal that = (AssistBalanceSubtotal) o;
		return groupKey.equals(that.groupKey);
	}

	public void setParentPoint(AssistBalanceSubtotal parentPoint) {
		this.parentPoint = parentPoint;
	}

	public AssistBalanceSubtotal getParentPoint() {
		return parentPoint;
	}

	@Override
	public int hashCode() {
		return Objects.hash(groupKey);
	}

	public AssistBalanceKey getSampleBalanceKey() {
		return sampleBalanceKey;
	}

	public List<AssistBalanceSubtotal> getNestSubtotals() {
		return nestSubtotals;
	}

	public void setNestSubtotals(List<AssistBalanceSubtotal> nestSubtotals) {
		this.nestSubtotals = nestSubtotals;
	}

	public List<BalanceRow> getDetailRows() {
		return detailRows;
	}

	public SubtotalType getType() {
		return type;
	}
}
