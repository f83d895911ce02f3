/*
 * Carries the settings for showing balances by account direction. The organization and account
 * table are fixed at construction, alongside lists of debit/credit and balance/direction
 * field-name pairs, amount types, quantity field names, the account field and a merge-columns
 * flag. The lists start empty and the getters return them directly, so callers that add to them
 * change this object.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.Tuple;

public class ShowByAccountDCParam {
	private Long defaultOrg;
	private Long accountTableId;
	private List<Tuple<String, String>> debitAndCreditFields;
	private List<Tuple<String, String>> balAndDCFields;
	private List<String> amountTypes;
	private String accountField;
	/**
	 * Defaults to FALSE until setMergeDebitAndCreditCol is called.
	 */
	private Boolean isMergeDebitAndCreditCol = Boolean.FALSE;
	// 数量字段列表
	private List<String> qtyField;

	public ShowByAccountDCParam(Long orgId, Long actTableId) {
		this.defaultOrg = orgId;
		this.accountTableId = actTableId;
		this.debitAndCreditFields = new ArrayList<>();
		this.balAndDCFields = new ArrayList<>();
		this.amountTypes = new ArrayList<>();
		this.qtyField = new ArrayList<>(1);
	}

	public Boolean isMergeDebitAndCreditCol() {
		return this.isMergeDebitAndCreditCol;
	}

	public void setMergeDebitAndCreditCol(Boolean isMerge) {
		this.isMergeDebitAndCreditCol = isMerge;
	}

	public Long getOrg() {
		return this.defaultOrg;
	}

	public Long getAccountTable() {
		return this.accountTableId;
	}

	public List<Tuple<String, String>> getDebitAndCreditFields() {
		return this.debitAndCreditFields;
	}

	/**
	 * Each call appends a debit/credit field-name pair, and duplicates are kept.
	 */
	public void addBalField(String debitField, String creditField) {
		this.debitAndCreditFields.add(new Tuple<>(debitField, creditField));
	}

	public List<Tuple<String, String>> getBalAndDCFields() {
		return this.balAndDCFields;
	}

	public void addBalAndDCField(String balField, String dcField) {
		this.balAndDCFields.add(new Tuple<>(balField, dcField));
	}

	public List<String> getAmountTypes() {
		return this.amountTypes;
	}

	/**
	 * Replaces the list wholesale, discarding the entries from earlier calls.
	 */
	public void setAmountTypes(List<String> amountTypes) {
		this.amountTypes = amountTypes;
	}

	public String getAccountField() {
		return this.accountField;
	}

	public void setAccountField(String accountField) {
		this.accountField = accountField;
	}

	/**
	 * Despite the setter name, each call appends another quantity field name.
	 */
	public void setQtyField(String qtyField) {
		this.qtyField.add(qtyField);
	}

	public List<String> getQtyField() {
		return qtyField;
	}
}
