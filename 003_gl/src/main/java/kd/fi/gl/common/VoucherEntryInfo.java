/*
 * Wraps one voucher entry row. Most accessors read or write a named field of the wrapped
 * DynamicObject, while the account number, template seq and expand map live only on the wrapper.
 * The debit/credit direction in entrydc decides which side the combined amount accessors touch.
 * loadAmountInfo fills a row from an AmountInfo in one step and derives a price when none is
 * given. New entries can be built through VoucherInfo.createNewEntry, which supplies the row type.
 */
package kd.fi.gl.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;

public class VoucherEntryInfo {
	private int templateSeq;
	private final static String SUFFIX_ID = "_id";
	/**
	 * Optional attribute map; while it is unset, getAttr returns null and setAttr does nothing.
	 */
	private Map<Object, Object> expand;
	private DynamicObject dynObj;
	/**
	 * Held only on the wrapper and never written to the row.
	 */
	private String accNumber;

	protected static VoucherEntryInfo newEntryInfo(DynamicObjectType dt) {
		return new VoucherEntryInfo(new DynamicObject(dt));
	}

	/**
	 * Expects a row of the voucher entry type; every field accessor below reads or writes it.
	 */
	protected VoucherEntryInfo(DynamicObject dynObj) {
		this.dynObj = dynObj;
	}

	public DynamicObject getDynObj() {
		return dynObj;
	}

	public Map<Object, Object> getExpand() {
		return this.expand;
	}

	public void setExpand(Map<Object, Object> p) {
		this.expand = p;
	}

	public Object getAttr(Object t) {
		if (this.expand == null) {
			return null;
		} else {
			return this.expand.get(t);
		}
	}

	public void setAttr(Object k, Object v) {
		if (this.expand != null) {
			this.expand.put(k, v);
		}
	}

	public void setAccount(Long id) {
		this.dynObj.set("account_id", id);
	}

	public Long getAccount() {
		return this.dynObj.getLong("account_id");
	}

	public String getAccNumber() {
		return accNumber;
	}

	public void setAccNumber(String accNumber) {
		this.accNumber = accNumber;
	}

	public void setCurency(Long id) {
		this.dynObj.set("currency_id", id);
	}

	public Long getCurency() {
		return this.dynObj.getLong("currency_id");
	}

	public void setUnit(Long id) {
		this.dynObj.set("measureunit_id", id);
	}

	public Long getUnit() {
		return this.dynObj.getLong("measureunit_id");
	}

	public String getDesc() {
		return this.dynObj.getString("edescription");
	}

	public void setDesc(String desc) {
		this.dynObj.set("edescription", desc);
	}

	public void setSeq(int seq) {
		this.dynObj.set("seq", seq);
	}

	public int getSeq() {
		return this.dynObj.getInt("seq");
	}

	public void setOriAmt(BigDecimal dr, BigDecimal cr) {
		setAmt(dr, cr, "debitori", "creditori");
	}

	public BigDecimal getOriAmt() {
		return getAmt("debitori", "creditori");
	}

	public void setLocAmt(BigDecimal dr, BigDecimal cr) {
		setAmt(dr, cr, "debitlocal", "creditlocal");
	}

	public BigDecimal getlocAmt() {
		return getAmt("debitlocal", "creditlocal");
	}

	private void setAmt(BigDecimal dr, BigDecimal cr, String drKey, String crKey) {
		// A missing direction counts as debit, and only one side is written: with entrydc "-1",
		// setOriAmt(100, 50) stores creditori 50 and leaves debitori unchanged.
		String dc = (this.getEntryDC() == null) ? "1" : this.getEntryDC();
		if ("1".equals(dc)) {
			this.dynObj.set(drKey, dr);
		} else {
			this.dynObj.set(crKey, cr);
		}
	}

	/**
	 * Reads only the side named by entrydc, defaulting to debit, so a row with no direction
	 * returns its debit value even if a credit value is stored.
	 */
	BigDecimal getAmt(String drKey, String crKey) {
		BigDecimal rs;
		String dc = (this.getEntryDC() == null) ? "1" : this.getEntryDC();
		if ("1".equals(dc)) {
			rs = this.dynObj.getBigDecimal(drKey);
		} else {
			rs = this.dynObj.getBigDecimal(crKey);
		}
		return rs;
	}

	public BigDecimal getCreOri() {
		return this.dynObj.getBigDecimal("creditori");
	}

	public void setCreOri(BigDecimal o) {
		this.dynObj.set("creditori", o);
	}

	public BigDecimal getDebOri() {
		return this.dynObj.getBigDecimal("debitori");
	}

	public void setDebOri(BigDecimal o) {
		this.dynObj.set("debitori", o);
	}

	public BigDecimal getDebLoc() {
		return this.dynObj.getBigDecimal("debitlocal");
	}

	public void setDebLoc(BigDecimal o) {
		this.dynObj.set("debitlocal", o);
	}

	public BigDecimal getCreLoc() {
		return this.dynObj.getBigDecimal("creditlocal");
	}

	public void setCreLoc(BigDecimal o) {
		this.dynObj.set("creditlocal", o);
	}

	public void setLocRate(BigDecimal o) {
		// A zero rate is stored as 1; the argument must not be null, since compareTo would throw.
		if (BigDecimal.ZERO.compareTo(o) == 0) {
			this.dynObj.set("localrate", BigDecimal.ONE);
		} else {
			this.dynObj.set("localrate", o);
		}
	}

	public BigDecimal getLocRate() {
		return this.dynObj.getBigDecimal("localrate");
	}

	public void setQty(BigDecimal o) {
		this.dynObj.set("quantity", o);
	}

	public BigDecimal getQty() {
		return this.dynObj.getBigDecimal("quantity");
	}

	public void setPrice(BigDecimal o) {
		this.dynObj.set("price", o);
	}

	public BigDecimal getPrice() {
		return this.dynObj.getBigDecimal("price");
	}

	public void setEntryDC(String dc) {
		// Values other than "1" and "-1", null included, are ignored and the previous direction
		// stays.
		if ("1".equals(dc) || "-1".equals(dc)) {
			this.dynObj.set("entrydc", dc);
		}
	}

	public String getEntryDC() {
		return this.dynObj.getString("entrydc");
	}

	public void setAssgrp(Long id) {
		this.dynObj.set("assgrp_id", id);
	}

	public Long getAssgrp() {
		return this.dynObj.getLong("assgrp_id");
	}

	public void setExpireDate(Date enDate) {
		this.dynObj.set("expiredate", enDate);
	}

	public Date getExpireDate() {
		return this.dynObj.getDate("expiredate");
	}

	public int getTemplateSeq() {
		return templateSeq;
	}

	public void setTemplateSeq(int templateSeq) {
		this.templateSeq = templateSeq;
	}

	public void loadAmountInfo(AmountInfo amountInfo) {
		this.setAssgrp(amountInfo.getAssgrpId());
		this.setAccount(amountInfo.getAccountId());
		this.setCurency(amountInfo.getCrrencyId());
		this.setLocRate(amountInfo.getRate());
		this.setQty(amountInfo.getQty());
		this.setUnit(amountInfo.getMeasureUnitID());
		Map<Integer, Long> comAssistIdMap = amountInfo.getComAssistIdMap();
		// Expects a non-null map from common-assist index to id; each pair is written through
		// setComAssist.
		comAssistIdMap.forEach((idx, value) -> this.setComAssist(idx, value));

		// A price is set only for a nonzero quantity, which also keeps the division below from
		// dividing by zero. With no given price it is the original amount over the quantity: 100
		// over 3 at a price scale of 2 rounds half-up to 33.33.
		if (this.getQty().compareTo(BigDecimal.ZERO) != 0) {
			BigDecimal price = amountInfo.getPrice();
			if (price.compareTo(BigDecimal.ZERO) == 0) {
				price = amountInfo.getOriAmount().divide(this.getQty(),
						GLUtil.getCurrencyPriceScale(this.getCurency()), RoundingMode.HALF_UP);
			}
			this.setPrice(price);
		}

		// The side follows the AmountInfo's own direction, not this row's entrydc, and entrydc
		// itself is not set here.
		if ("1".equals(amountInfo.getDc())) {
			this.setDebOri(amountInfo.getOriAmount());
			this.setDebLoc(amountInfo.getLocAmount());
		} else {
			this.setCreOri(amountInfo.getOriAmount());
			this.setCreLoc(amountInfo.getLocAmount());
		}
	}

	public void loadAmountInfo(AmountInfo amountInfo, IRateCalculator rateCalulator) {
		// Runs the plain load first, then replaces the rate it set with one computed from the
		// original and local amounts at the currency's amount scale.
		loadAmountInfo(amountInfo);
		this.setLocRate(
				rateCalulator.calRate(amountInfo.getOriAmount(), amountInfo.getLocAmount(), GLUtil.getCurrencyScale(amountInfo.getCrrencyId())));
	}

	@Override
	public String toString() {
		// The two amount fields show the side chosen by entrydc.
		return String.format("VoucherEntryInfo at row number %s {acct:%s, assgrp:%s, amt in local:%s, amt in originAmt:%s, DC for %s, currency in %s, qty in %s, measure unit in %s, price in %s, expire date at %s}",
				getSeq(),
				getAccount(),
				getAssgrp(),
				getlocAmt(),
				getOriAmt(),
				getEntryDC(),
				getCurency(),
				getQty(),
				getUnit(),
				getPrice(),
				getExpireDate());
	}

	public void setOrg(Long org) {
		this.dynObj.set("eorg", org);
	}

	public void setPeriod(Long period) {
		this.dynObj.set("eperiod", period);
	}

	public Object getEntryId() {
		return this.dynObj.getPkValue();
	}

	public VoucherEntryInfo copy() {
		// The copy wraps the same DynamicObject and the same expand map, so writes through either
		// object show in both; adding it to another voucher adds that same row there.
		VoucherEntryInfo voucherEntryInfo = new VoucherEntryInfo(dynObj);
		voucherEntryInfo.setAccNumber(accNumber);
		voucherEntryInfo.setTemplateSeq(templateSeq);
		voucherEntryInfo.setExpand(expand);
		return voucherEntryInfo;

	}

	public void setComAssist(int comAssistIndex, Long comAssist) {
		// The field name is the one CommonAssistUtil gives for the index, plus "_id".
		this.dynObj.set(CommonAssistUtil.getComassistField(comAssistIndex) + SUFFIX_ID, comAssist);
	}

	public Long getComAssist(int comAssistIndex) {
		return this.dynObj.getLong(CommonAssistUtil.getComassistField(comAssistIndex) + SUFFIX_ID);
	}

}
