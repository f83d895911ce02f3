/*
 * Carries one balance row's figures as BigDecimal fields in four groups: begin, period debit and
 * credit, year debit and credit, and end. Each group comes in For, Local and Qty variants. It is a
 * plain holder: no method computes anything, and every setter simply replaces the stored
 * reference.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;

/**
 * Unlike BalanceLog, none of these fields has an initializer, so each getter returns null until
 * its setter has been called; code that sums these values must set them first or guard against
 * null.
 */
public class BalanceData extends Data {
	private BigDecimal beginFor;
	private BigDecimal beginLocal;
	private BigDecimal beginQty;
	private BigDecimal debitFor;
	private BigDecimal creditFor;
	private BigDecimal debitLocal;
	private BigDecimal creditLocal;
	private BigDecimal debitQty;
	private BigDecimal creditQty;
	/**
	 * The year fields are independent of the period debit and credit fields above; no code here
	 * derives one from the other, so whoever fills the object must set both groups.
	 */
	private BigDecimal yearDebitFor;
	private BigDecimal yearDebitLocal;
	private BigDecimal yearCreditFor;
	private BigDecimal yearCreditLocal;
	private BigDecimal yearDebitQty;
	private BigDecimal yearCreditQty;
	/**
	 * The end fields are likewise stored, not computed from begin plus debit minus credit, so
	 * changing begin or a debit later leaves the end values as they were.
	 */
	private BigDecimal endFor;
	private BigDecimal endLocal;
	private BigDecimal endQty;

	/**
	 * The id goes to Data unchanged and no balance field is set here, so a fresh instance holds
	 * only nulls.
	 */
	public BalanceData(long id) {
		super(id);
	}

	public BigDecimal getBeginFor() {
		return beginFor;
	}

	public void setBeginFor(BigDecimal beginFor) {
		this.beginFor = beginFor;
	}

	public BigDecimal getBeginLocal() {
		return beginLocal;
	}

	public void setBeginLocal(BigDecimal beginLocal) {
		this.beginLocal = beginLocal;
	}

	public BigDecimal getBeginQty() {
		return beginQty;
	}

	public void setBeginQty(BigDecimal beginQty) {
		this.beginQty = beginQty;
	}

	public BigDecimal getDebitFor() {
		return debitFor;
	}

	public void setDebitFor(BigDecimal debitFor) {
		this.debitFor = debitFor;
	}

	public BigDecimal getCreditFor() {
		return creditFor;
	}

	public void setCreditFor(BigDecimal creditFor) {
		this.creditFor = creditFor;
	}

	public BigDecimal getDebitLocal() {
		return debitLocal;
	}

	public void setDebitLocal(BigDecimal debitLocal) {
		this.debitLocal = debitLocal;
	}

	public BigDecimal getCreditLocal() {
		return creditLocal;
	}

	public void setCreditLocal(BigDecimal creditLocal) {
		this.creditLocal = creditLocal;
	}

	public BigDecimal getDebitQty() {
		return debitQty;
	}

	public void setDebitQty(BigDecimal debitQty) {
		this.debitQty = debitQty;
	}

	public BigDecimal getCreditQty() {
		return creditQty;
	}

	public void setCreditQty(BigDecimal creditQty) {
		this.creditQty = creditQty;
	}

	public BigDecimal getYearDebitFor() {
		return yearDebitFor;
	}

	public void setYearDebitFor(BigDecimal yearDebitFor) {
		this.yearDebitFor = yearDebitFor;
	}

	public BigDecimal getYearDebitLocal() {
		return yearDebitLocal;
	}

	public void setYearDebitLocal(BigDecimal yearDebitLocal) {
		this.yearDebitLocal = yearDebitLocal;
	}

	public BigDecimal getYearCreditFor() {
		return yearCreditFor;
	}

	public void setYearCreditFor(BigDecimal yearCreditFor) {
		this.yearCreditFor = yearCreditFor;
	}

	public BigDecimal getYearCreditLocal() {
		return yearCreditLocal;
	}

	public void setYearCreditLocal(BigDecimal yearCreditLocal) {
		this.yearCreditLocal = yearCreditLocal;
	}

	public BigDecimal getYearDebitQty() {
		return yearDebitQty;
	}

	public void setYearDebitQty(BigDecimal yearDebitQty) {
		this.yearDebitQty = yearDebitQty;
	}

	public BigDecimal getYearCreditQty() {
		return yearCreditQty;
	}

	public void setYearCreditQty(BigDecimal yearCreditQty) {
		this.yearCreditQty = yearCreditQty;
	}

	public BigDecimal getEndFor() {
		return endFor;
	}

	public void setEndFor(BigDecimal endFor) {
		this.endFor = endFor;
	}

	public BigDecimal getEndLocal() {
		return endLocal;
	}

	public void setEndLocal(BigDecimal endLocal) {
		this.endLocal = endLocal;
	}

	public BigDecimal getEndQty() {
		return endQty;
	}

	public void setEndQty(BigDecimal endQty) {
		this.endQty = endQty;
	}
}
