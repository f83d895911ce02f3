/*
 * Holds the values for one row of a subsidiary ledger report: voucher and entry identity,
 * organization, period, account, dates, currency and dimension tuples, plus BigDecimal quantities
 * and amounts for debit, credit, year-to-date totals and ending balance. Every amount field starts
 * at BigDecimal.ZERO rather than null, so callers can add to a fresh row without null checks.
 * Callers fill the row through the setters. Two reset methods zero separate groups of amounts,
 * which lets one row be reused across grouping steps. clone() gives a shallow copy, so a row can
 * be used as a template for new rows.
 */
package kd.fi.gl.report.subsidiary;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.fi.gl.common.Tuple;

public class SubsidiaryRow implements Cloneable,Serializable {

	/**
	 * Fixed explicitly, so the serialized form keeps the same id when fields are added or removed,
	 * instead of using a hash computed from the class shape.
	 */
	private static final long serialVersionUID=1L;

	/**
	 * Never computed inside this class; whatever the caller sets is kept as is.
	 */
	private String groupKey;//分组主键
	
	private String voucherKey;//合并凭证key
	
	/**
	 * Plain string with no validation; any value or null is accepted.
	 */
	private String rowtype;
	
	//核算维度
	Tuple<String, Object>[] flexTuple;
	
	private Long bookTypeId;
	//凭证主键
	private Long voucherId;
	//分录id
	private Long voucherEntryId;
	//凭证字号
	private String voucherNum;
	//凭证号
	private String voucherNo;
	//字号
	private String vtNum;
	//摘要
	private String voucherDesc;
	//分录序号
	private Integer seq;
	//组织id
	private Long orgId;
	
	//组织名称
	private String orgName;
	
	//会计区间
	private Long periodId;
	/**
	 * Boxed, so it stays null until set; unboxing it unset would throw NullPointerException.
	 */
	private Integer periodYear;
	//科目
	private Long accountId;
	//科目主档ID
	private Long accountMasterId;
	private String accountNumber;
	private String accountName;
	//借贷方向
	private Integer accountDc;
	
	/**
	 * Stored separately from bookedDate, and nothing here keeps the two in step; setting one
	 * leaves the other unchanged.
	 */
	private String bookedDateStr;
	//入账日期
	private Date bookedDate;
	//业务日期
	private Date bizDate;
	//计量单位
	private Long measureUnitId;
	
	//币别
	private Long currencyId;
	//本位币ID
	private Long baseCurrency;
	
	//汇率
	private BigDecimal localRate;
	//借方数量
	private BigDecimal debitQty=BigDecimal.ZERO;
	/**
	 * clearBalanceAmount does not reset this price, so it keeps its last value after the debit
	 * amounts are zeroed.
	 */
	private BigDecimal debitPrice=BigDecimal.ZERO;
	//原币借方发生额
	private BigDecimal debitFor=BigDecimal.ZERO;
	//本位币借方发生额
	private BigDecimal debitLocal=BigDecimal.ZERO;
	//贷方数量
	private BigDecimal creditQty=BigDecimal.ZERO;
	/**
	 * Like debitPrice, this price survives clearBalanceAmount.
	 */
	private BigDecimal creditPrice=BigDecimal.ZERO;
	//原币贷方发生额
	private BigDecimal creditFor=BigDecimal.ZERO;
	//本位币贷方发生额
	private BigDecimal creditLocal=BigDecimal.ZERO;
	//原币借方累计
	private BigDecimal yearDebitFor=BigDecimal.ZERO;
	//本位币借方累计
	private BigDecimal yearDebitLocal=BigDecimal.ZERO;
	/**
	 * Zeroed together with the other year fields by clearBalanceYearAmount.
	 */
	private BigDecimal yearDebitQty=BigDecimal.ZERO;
	//原币贷方累计
	private BigDecimal yearCreditFor=BigDecimal.ZERO;
	private BigDecimal yearCreditLocal=BigDecimal.ZERO;
	private BigDecimal yearCreditQty=BigDecimal.ZERO;
	//期末余额方向
	private Integer endDC;
	/**
	 * None of the end-balance fields is touched by either clear method; only a setter changes
	 * them.
	 */
	private BigDecimal endQty=BigDecimal.ZERO;
	private BigDecimal endPrice=BigDecimal.ZERO;
	//原币期末余额
	private BigDecimal endFor=BigDecimal.ZERO;
	//本位币期末余额
	private BigDecimal endLocal=BigDecimal.ZERO;
	//计数器
	private Long count = 0L;
	
	public Long getVoucherId() {
		return voucherId;
	}
	public void setVoucherId(Long voucherId) {
		this.voucherId = voucherId;
	}
	public Long getVoucherEntryId() {
		return voucherEntryId;
	}
	public void setVoucherEntryId(Long voucherEntryId) {
		this.voucherEntryId = voucherEntryId;
	}
	public String getVoucherNum() {
		return voucherNum;
	}
	public void setVoucherNum(String voucherNum) {
		this.voucherNum = voucherNum;
	}
	public String getVoucherNo() {
		return voucherNo;
	}
	public void setVoucherNo(String voucherNo) {
		this.voucherNo = voucherNo;
	}
	public String getVtNum() {
		return vtNum;
	}
	public void setVtNum(String vtNum) {
		this.vtNum = vtNum;
	}
	public String getVoucherDesc() {
		return voucherDesc;
	}
	public void setVoucherDesc(String voucherDesc) {
		this.voucherDesc = voucherDesc;
	}
	public Integer getSeq() {
		return seq;
	}
	public void setSeq(Integer seq) {
		this.seq = seq;
	}
	public Long getOrgId() {
		return orgId;
	}
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	public Long getPeriodId() {
		return periodId;
	}
	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}
	public Long getAccountId() {
		return accountId;
	}
	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}
	public Long getAccountMasterId() {
		return accountMasterId;
	}
	public void setAccountMasterId(Long accountMasterId) {
		this.accountMasterId = accountMasterId;
	}
	public String getBookedDateStr() {
		return bookedDateStr;
	}
	public void setBookedDateStr(String bookedDateStr) {
		this.bookedDateStr = bookedDateStr;
	}
	public Date getBookedDate() {
		return bookedDate;
	}
	public void setBookedDate(Date bookedDate) {
		this.bookedDate = bookedDate;
	}
	public Date getBizDate() {
		return bizDate;
	}
	public void setBizDate(Date bizDate) {
		this.bizDate = bizDate;
	}
	public Long getMeasureUnitId() {
		return measureUnitId;
	}
	public void setMeasureUnitId(Long measureUnitId) {
		this.measureUnitId = measureUnitId;
	}
	public Long getCurrencyId() {
		return currencyId;
	}
	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}
	public BigDecimal getLocalRate() {
		return localRate;
	}
	public void setLocalRate(BigDecimal localRate) {
		this.localRate = localRate;
	}
	public BigDecimal getDebitQty() {
		return debitQty;
	}
	/**
	 * Setters take any value, including null, which replaces the ZERO default. A later add on a
	 * null field would then throw NullPointerException.
	 */
	public void setDebitQty(BigDecimal debitQty) {
		this.debitQty = debitQty;
	}
	
	public BigDecimal getDebitPrice() {
		return debitPrice;
	}
	public void setDebitPrice(BigDecimal debitPrice) {
		this.debitPrice = debitPrice;
	}
	
	public BigDecimal getDebitFor() {
		return debitFor;
	}
	public void setDebitFor(BigDecimal debitFor) {
		this.debitFor = debitFor;
	}
	public BigDecimal getDebitLocal() {
		return debitLocal;
	}
	public void setDebitLocal(BigDecimal debitLocal) {
		this.debitLocal = debitLocal;
	}
	public BigDecimal getCreditQty() {
		return creditQty;
	}
	public void setCreditQty(BigDecimal creditQty) {
		this.creditQty = creditQty;
	}
	public BigDecimal getCreditPrice() {
		return creditPrice;
	}
	public void setCreditPrice(BigDecimal creditPrice) {
		this.creditPrice = creditPrice;
	}
	public BigDecimal getCreditFor() {
		return creditFor;
	}
	public void setCreditFor(BigDecimal creditFor) {
		this.creditFor = creditFor;
	}
	public BigDecimal getCreditLocal() {
		return creditLocal;
	}
	public void setCreditLocal(BigDecimal creditLocal) {
		this.creditLocal = creditLocal;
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
	public BigDecimal getYearDebitQty() {
		return yearDebitQty;
	}
	public void setYearDebitQty(BigDecimal yearDebitQty) {
		this.yearDebitQty = yearDebitQty;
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
	public BigDecimal getYearCreditQty() {
		return yearCreditQty;
	}
	public void setYearCreditQty(BigDecimal yearCreditQty) {
		this.yearCreditQty = yearCreditQty;
	}
	public Integer getEndDC() {
		return endDC;
	}
	public void setEndDC(Integer endDC) {
		this.endDC = endDC;
	}
	public BigDecimal getEndQty() {
		return endQty;
	}
	public void setEndQty(BigDecimal endQty) {
		this.endQty = endQty;
	}
	public BigDecimal getEndPrice() {
		return endPrice;
	}
	public void setEndPrice(BigDecimal endPrice) {
		this.endPrice = endPrice;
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
	
	public Long getBookTypeId() {
		return bookTypeId;
	}
	public void setBookTypeId(Long bookTypeId) {
		this.bookTypeId = bookTypeId;
	}
	
	public String getRowtype() {
		return rowtype;
	}
	public void setRowtype(String rowtype) {
		this.rowtype = rowtype;
	}
	public Integer getPeriodYear() {
		return periodYear;
	}
	public void setPeriodYear(Integer periodYear) {
		this.periodYear = periodYear;
	}
	public String getAccountNumber() {
		return accountNumber;
	}
	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}
	public String getAccountName() {
		return accountName;
	}
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	/**
	 * Returns the row's own array, so changing an element through it changes this row and any
	 * clone made from it.
	 */
	public Tuple<String, Object>[] getFlexTuple() {
		return flexTuple;
	}
	/**
	 * Keeps the caller's array reference; later changes the caller makes to the array show up in
	 * the row.
	 */
	public void setFlexTuple(Tuple<String, Object>[] flexTuple) {
		this.flexTuple = flexTuple;
	}
	public Integer getAccountDc() {
		return accountDc;
	}
	public void setAccountDc(Integer accountDc) {
		this.accountDc = accountDc;
	}
	public Long getBaseCurrency() {
		return baseCurrency;
	}
	public void setBaseCurrency(Long baseCurrency) {
		this.baseCurrency = baseCurrency;
	}
	public String getOrgName() {
		return orgName;
	}
	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
	public String getGroupKey() {
		return groupKey;
	}
	public void setGroupKey(String groupKey) {
		this.groupKey = groupKey;
	}
	public String getVoucherKey() {
		return voucherKey;
	}
	public void setVoucherKey(String voucherKey) {
		this.voucherKey = voucherKey;
	}
	
	
	public Long getCount() {
		return count;
	}
	public void setCount(Long count) {
		this.count = count;
	}
	/**
	 * Zeroes the six period amounts: original, local and quantity on both the debit and credit
	 * side. Prices, year totals, end balances and count are kept. For example, a row with
	 * debitLocal 100 and yearDebitLocal 500 ends with debitLocal 0 and yearDebitLocal 500.
	 */
	public void clearBalanceAmount()
    {
    	this.debitFor=BigDecimal.ZERO;
    	this.debitLocal=BigDecimal.ZERO;
    	this.debitQty=BigDecimal.ZERO;
    	this.creditFor=BigDecimal.ZERO;
    	this.creditLocal=BigDecimal.ZERO;
    	this.creditQty=BigDecimal.ZERO;
    }
    /**
     * Counterpart of clearBalanceAmount for the six year-to-date fields; period amounts and end
     * balances are left as they are.
     */
    public void clearBalanceYearAmount()
    {
    	this.yearDebitQty=BigDecimal.ZERO;
    	this.yearDebitLocal=BigDecimal.ZERO;
    	this.yearDebitFor=BigDecimal.ZERO;
    	this.yearCreditQty=BigDecimal.ZERO;
    	this.yearCreditLocal=BigDecimal.ZERO;
    	this.yearCreditFor=BigDecimal.ZERO;
    }
	/**
	 * Object.clone copies each field by reference. BigDecimal and String are immutable, so sharing
	 * them is harmless, but the Date objects and the flexTuple array are shared with the copy. The
	 * catch cannot trigger because the class implements Cloneable; it only turns the checked
	 * exception into an unchecked one.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}

	}
}
