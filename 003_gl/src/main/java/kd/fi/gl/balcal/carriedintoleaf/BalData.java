/*
 * Mutable carrier for one balance row: dimension keys (org, book type, account table, period,
 * account, assistant group, currency, measure unit) plus begin, period, year-to-date and end
 * amounts in foreign, local and quantity terms. equals and hashCode use only the dimension fields,
 * so two rows that differ only in amounts or start period count as duplicates in lists and hash
 * collections. Most BigDecimal setters and the measure unit and end-period setters return this for
 * chaining; the rest return void. Field values are stored as given, with no defaults or
 * validation.
 */
package kd.fi.gl.balcal.carriedintoleaf;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * 余额索引数据
 *
 */
public class BalData {
	
	public static final String suffix_id = ".id";
	private Long orgId;
	private Long bookTypeId;
	private Long acctTblId;
	private Long id;
	private Long period;
	private Long acctId;
	private Long acctMasterId;
	private Long assgrp;
	/**
	 * The assistant value string is not part of equality, so rows differing only here are treated
	 * as the same balance.
	 */
	private String assval;
	private Long currency;
	private Long measureUnitId;
	private Long endPeriodId;
	private int periodYear;
	/**
	 * 发生笔数
	 */
	private int count;
	/**
	 * Amount fields stay null unless set; nothing here turns null into zero.
	 */
	private BigDecimal beginFor;
	private BigDecimal beginLocal;
	private BigDecimal beginQty;
	

	private BigDecimal debitFor;
	private BigDecimal creditFor;
	private BigDecimal debitLocal;
	private BigDecimal creditLocal;
	private BigDecimal debitQty;
	private BigDecimal creditQty;
	private BigDecimal yearDebitFor;
	private BigDecimal yearDebitLocal;
	private BigDecimal yearCreditFor;
	private BigDecimal yearCreditLocal;
	private BigDecimal yearDebitQty;
	private BigDecimal yearCreditQty;
	private BigDecimal endFor;
	private BigDecimal endLocal;
	private BigDecimal endQty;
	
	public BalData() {}
	

	/**
	 * Identity covers org, book type, account table, end period, account, assistant group,
	 * currency and measure unit; period, acctMasterId, counts and amounts are ignored. Example:
	 * two rows with org 1, account 10, currency 2 and end period 7 but periods 3 and 4 and
	 * different end amounts are equal. Any null field must be null on both sides to match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BalData)) {
			return false;
		}
		BalData bal = (BalData) obj;
		return Objects.equals(bal.orgId, orgId)
			&& Objects.equals(bal.bookTypeId, bookTypeId)
			&& Objects.equals(bal.acctTblId, acctTblId)
				&& Objects.equals(bal.endPeriodId, endPeriodId)
			&& Objects.equals(bal.acctId, acctId)
			&& Objects.equals(bal.assgrp, assgrp)
			&& Objects.equals(bal.currency, currency)
			&& Objects.equals(bal.measureUnitId, measureUnitId);
	}

	/**
	 * Hashes exactly the fields equals compares, in the same order, with a null field adding 0, so
	 * equal objects always get equal hashes.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((orgId == null) ? 0 : orgId.hashCode());
		result = prime * result + ((bookTypeId == null) ? 0 : bookTypeId.hashCode());
		result = prime * result + ((acctTblId == null) ? 0 : acctTblId.hashCode());
		result = prime * result + ((endPeriodId == null) ? 0 : endPeriodId.hashCode());
		result = prime * result + ((acctId == null) ? 0 : acctId.hashCode());
		result = prime * result + ((assgrp == null) ? 0 : assgrp.hashCode());
		result = prime * result + ((currency == null) ? 0 : currency.hashCode());
		result = prime * result + ((measureUnitId == null) ? 0 : measureUnitId.hashCode());
		return result;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getBookTypeId() {
		return bookTypeId;
	}

	public void setBookTypeId(Long bookTypeId) {
		this.bookTypeId = bookTypeId;
	}

	public Long getAcctTblId() {
		return acctTblId;
	}

	public void setAcctTblId(Long acctTblId) {
		this.acctTblId = acctTblId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getPeriod() {
		return period;
	}

	public void setPeriod(Long period) {
		this.period = period;
	}

	public Long getAcctId() {
		return acctId;
	}

	public void setAcctId(Long acctId) {
		this.acctId = acctId;
	}

	public Long getAcctMasterId() {
		return acctMasterId;
	}

	public void setAcctMasterId(Long acctMasterId) {
		this.acctMasterId = acctMasterId;
	}

	public Long getAssgrp() {
		return assgrp;
	}

	public void setAssgrp(Long assgrp) {
		this.assgrp = assgrp;
	}

	public String getAssval() {
		return assval;
	}

	public void setAssval(String assval) {
		this.assval = assval;
	}

	public Long getCurrency() {
		return currency;
	}

	public void setCurrency(Long currency) {
		this.currency = currency;
	}

	public Long getMeasureUnitId() {
		return measureUnitId;
	}

	/**
	 * Returns this, so the call can be chained with the other fluent setters.
	 */
	public BalData setMeasureUnitId(Long measureUnitId) {
		this.measureUnitId = measureUnitId;
		return this;
	}

	public int getPeriodYear() {
		return periodYear;
	}

	public void setPeriodYear(int periodYear) {
		this.periodYear = periodYear;
	}

	/**
	 * The Long field is unboxed to long on return, so reading it before any end period is set
	 * throws NullPointerException.
	 */
	public long getEndPeriodId() {
		return endPeriodId;
	}

	/**
	 * Takes a primitive, so a value set through this method is never null.
	 */
	public BalData setEndPeriodId(long endPeriodId) {
		this.endPeriodId = endPeriodId;
		return this;
	}

	/**
	 * Row count from the count field; nothing in this class derives it from the amounts.
	 */
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public BigDecimal getBeginFor() {
		return beginFor;
	}

	public BalData setBeginFor(BigDecimal beginFor) {
		this.beginFor = beginFor;
		return this;
	}

	public BigDecimal getBeginLocal() {
		return beginLocal;
	}

	public BalData setBeginLocal(BigDecimal beginLocal) {
		this.beginLocal = beginLocal;
		return this;
	}

	public BigDecimal getBeginQty() {
		return beginQty;
	}

	public BalData setBeginQty(BigDecimal beginQty) {
		this.beginQty = beginQty;
		return this;
	}

	public BigDecimal getDebitFor() {
		return debitFor;
	}

	public BalData setDebitFor(BigDecimal debitFor) {
		this.debitFor = debitFor;
		return this;
	}

	public BigDecimal getCreditFor() {
		return creditFor;
	}

	public BalData setCreditFor(BigDecimal creditFor) {
		this.creditFor = creditFor;
		return this;
	}

	public BigDecimal getDebitLocal() {
		return debitLocal;
	}

	public BalData setDebitLocal(BigDecimal debitLocal) {
		this.debitLocal = debitLocal;
		return this;
	}

	public BigDecimal getCreditLocal() {
		return creditLocal;
	}

	public BalData setCreditLocal(BigDecimal creditLocal) {
		this.creditLocal = creditLocal;
		return this;
	}

	public BigDecimal getDebitQty() {
		return debitQty;
	}

	public BalData setDebitQty(BigDecimal debitQty) {
		this.debitQty = debitQty;
		return this;
	}

	public BigDecimal getCreditQty() {
		return creditQty;
	}

	public BalData setCreditQty(BigDecimal creditQty) {
		this.creditQty = creditQty;
		return this;
	}

	public BigDecimal getYearDebitFor() {
		return yearDebitFor;
	}

	public BalData setYearDebitFor(BigDecimal yearDebitFor) {
		this.yearDebitFor = yearDebitFor;
		return this;
	}

	public BigDecimal getYearDebitLocal() {
		return yearDebitLocal;
	}

	public BalData setYearDebitLocal(BigDecimal yearDebitLocal) {
		this.yearDebitLocal = yearDebitLocal;
		return this;
	}

	public BigDecimal getYearCreditFor() {
		return yearCreditFor;
	}

	public BalData setYearCreditFor(BigDecimal yearCreditFor) {
		this.yearCreditFor = yearCreditFor;
		return this;
	}

	public BigDecimal getYearCreditLocal() {
		return yearCreditLocal;
	}

	public BalData setYearCreditLocal(BigDecimal yearCreditLocal) {
		this.yearCreditLocal = yearCreditLocal;
		return this;
	}

	public BigDecimal getYearDebitQty() {
		return yearDebitQty;
	}

	public BalData setYearDebitQty(BigDecimal yearDebitQty) {
		this.yearDebitQty = yearDebitQty;
		return this;
	}

	public BigDecimal getYearCreditQty() {
		return yearCreditQty;
	}

	public BalData setYearCreditQty(BigDecimal yearCreditQty) {
		this.yearCreditQty = yearCreditQty;
		return this;
	}

	public BigDecimal getEndFor() {
		return endFor;
	}

	public BalData setEndFor(BigDecimal endFor) {
		this.endFor = endFor;
		return this;
	}

	public BigDecimal getEndLocal() {
		return endLocal;
	}

	public BalData setEndLocal(BigDecimal endLocal) {
		this.endLocal = endLocal;
		return this;
	}

	public BigDecimal getEndQty() {
		return endQty;
	}

	public BalData setEndQty(BigDecimal endQty) {
		this.endQty = endQty;
		return this;
	}
	
}
