/*
 * Represents one voucher entry waiting for reciprocal write-off, with original and local amounts
 * and their running remaining balances, plus the matching logic applied to pairs of such records.
 * Grouping strings are built lazily from account, dimension combination and currency, and,
 * depending on ReciprocalScheme options, from business number and absolute balance. They are then
 * cached, and no setter except setBaseFieldKey resets them, so the key fields must be filled
 * before the first key call. compareTo decides whether two records may offset, compareToByInt
 * orders them, and the balance methods adjust remaining balances in the direction fixed by
 * entryType.
 */
package kd.fi.gl.reciprocal;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ReciprocalRecord implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized forms compatible while it is unchanged; assgrpVals
	 * is transient, so it is null after deserialization.
	 */
	private static final long serialVersionUID = -8208623489881848017L;
	// 待对冲凭证分录ID
	private Long id;
	// 待对冲凭证ID
	private Long masterId;
	// 业务单元
	private Long org;
	// 账簿类型
	private Long bookType;

	// 会计期间
	private Long period;

	// 科目表
	private Long accountTable;

	// 科目
	private Long account;

	// 科目表分录ID
	private Long accountPkId;

	// 核算维度组合
	private Long assgrp;

	// 核算维度实体集
	private transient Map<String, Object> assgrpVals;

	// 原币种
	private Long currency;

	// 原币金额
	private BigDecimal amountFor;

	// 原币剩余金额
	private BigDecimal amountBalFor;

	// 本位币
	private Long localCurrency;

	// 本位币金额
	private BigDecimal amount;

	// 本位币剩余金额
	private BigDecimal amountBal;

	// 业务日期
	private Date bizDate;

	// 应结束日期
	private Date expireDate;

	// 业务号码
	private String bizNum;

	// 摘要
	private String description;

	// 凭证Id
	private Long voucherId;

	// 凭证分录Id
	private Long vchEntryId;

	// 状态
	private String status;

	// 单据类型
	private String sourceType;

	// 修改时间
	private Date modifyTime;

	// 方向 0:借方 1:贷方
	private String entryType;

	// 基础分组键
	private String baseFieldKey;

	// 不包含业务号的基础键
	private String baseKey;

	// 分组键
	private String groupByKey;

	// 组织名

	private String curUnitName;

	private static final int NUMBER_OF_COMPARE = 3;

	/** 创建人 **/
	private Long creatorId;
	/** 核销人 **/
	private Long writeOffPerson;
	/** 分录方向 **/
	private String entryDc;

	/** 有效值日期 **/
	private Date effectiveDate;

	/** 失效值日期 **/
	private Date uneffectiveDate;

	private Date bookeddate;

	public Long getId() {
		return id;
	}

	public void setId(Long lId) {
		this.id = lId;
	}

	public Long getMasterId() {
		return masterId;
	}

	public void setMasterId(Long masterId) {
		this.masterId = masterId;
	}

	public Long getOrg() {
		return org;
	}

	public void setOrg(Long lOrg) {
		this.org = lOrg;
	}

	public Long getBookType() {
		return bookType;
	}

	public void setBookType(Long lBookType) {
		this.bookType = lBookType;
	}

	public Long getPeriod() {
		return period;
	}

	public void setPeriod(Long lPeriod) {
		this.period = lPeriod;
	}

	public Long getAccountTable() {
		return accountTable;
	}

	public void setAccountTable(Long lAccountTable) {
		this.accountTable = lAccountTable;
	}

	public Long getAccount() {
		return account;
	}

	public void setAccount(Long lAccount) {
		this.account = lAccount;
	}

	public Long getAccountPkId() {
		return accountPkId;
	}

	public void setAccountPkId(Long lAccountPkId) {
		this.accountPkId = lAccountPkId;
	}

	public Long getAssgrp() {
		return assgrp;
	}

	public void setAssgrp(Long lAssgrp) {
		this.assgrp = lAssgrp;
	}

	public Map<String, Object> getAssgrpVals() {
		return assgrpVals;
	}

	/**
	 * When the map is null, as after deserialization, fastjson is given an empty map and the
	 * result is {} rather than null.
	 */
	public String getAssgrpValStr() {
		if (Objects.isNull(assgrpVals)) {
			return JSON.toJSONString(new HashMap<String, Object>(0));
		} else {
			return JSON.toJSONString(assgrpVals);
		}
	}

	public void setAssgrpVals(Map<String, Object> lAssgrpVals) {
		this.assgrpVals = lAssgrpVals;
	}

	public Long getCurrency() {
		return currency;
	}

	public void setCurrency(Long lCurrency) {
		this.currency = lCurrency;
	}

	public BigDecimal getAmountFor() {
		return amountFor;
	}

	public void setAmountFor(BigDecimal lAmountFor) {
		this.amountFor = lAmountFor;
	}

	public BigDecimal getAmountBalFor() {
		return amountBalFor;
	}

	public void setAmountBalFor(BigDecimal lAmountBalFor) {
		this.amountBalFor = lAmountBalFor;
	}

	public Long getLocalCurrency() {
		return localCurrency;
	}

	public void setLocalCurrency(Long lLocalCurrency) {
		this.localCurrency = lLocalCurrency;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal lAmount) {
		this.amount = lAmount;
	}

	public BigDecimal getAmountBal() {
		return amountBal;
	}

	public void setAmountBal(BigDecimal lAmountBal) {
		this.amountBal = lAmountBal;
	}

	public Date getBizDate() {
		return bizDate;
	}

	public void setBizDate(Date bizDate) {
		this.bizDate = bizDate;
	}

	public Date getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(Date dExpireDate) {
		this.expireDate = dExpireDate;
	}

	public String getBizNum() {
		return bizNum;
	}

	public void setBizNum(String sBizNum) {
		this.bizNum = sBizNum;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String sDescription) {
		this.description = sDescription;
	}

	public Long getVoucherId() {
		return voucherId;
	}

	public void setVoucherId(Long lVoucherId) {
		this.voucherId = lVoucherId;
	}

	public Long getVchEntryId() {
		return vchEntryId;
	}

	public void setVchEntryId(Long lVchEntryId) {
		this.vchEntryId = lVchEntryId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String strStatus) {
		this.status = strStatus;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String strSourceType) {
		this.sourceType = strSourceType;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Date dModifyTime) {
		this.modifyTime = dModifyTime;
	}

	public String getBaseFieldKey() {
		return baseFieldKey;
	}

	public void setBaseFieldKey(String baseFieldKey) {
		this.baseFieldKey = baseFieldKey;
	}

	public String getCurUnitName() {
		return curUnitName;
	}

	public void setCurUnitName(String curUnitName) {
		this.curUnitName = curUnitName;
	}

	public Date getEffectiveDate() {
		return effectiveDate;
	}

	public void setEffectiveDate(Date effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public Date getUneffectiveDate() {
		return uneffectiveDate;
	}

	public void setUneffectiveDate(Date uneffectiveDate) {
		this.uneffectiveDate = uneffectiveDate;
	}

	public Long getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(Long creatorId) {
		this.creatorId = creatorId;
	}

	public Long getWriteOffPerson() {
		return writeOffPerson;
	}

	public void setWriteOffPerson(Long writeOffPerson) {
		this.writeOffPerson = writeOffPerson;
	}

	public String getEntryDc() {
		return entryDc;
	}

	public void setEntryDc(String entryDc) {
		this.entryDc = entryDc;
	}

	public Date getBookeddate() {
		return bookeddate;
	}

	public void setBookeddate(Date bookeddate) {
		this.bookeddate = bookeddate;
	}

	/**
	 * Rejects the pair when an amount match is required and the absolute remaining original
	 * balances differ, or when the scheme demands equal business numbers and they differ. In that
	 * second case this record's bizNum must be non-null, since equals is called on it.
	 */
	public Boolean compareTo(ReciprocalRecord record, boolean isContainAmt, ReciprocalScheme scheme) {
		// compareTo ignores scale and abs ignores sign, so a balance of 100.00 matches one of
		// -100.0.
		if ((isContainAmt || scheme.isEquaCanVerfi()) && amountBalFor.abs().compareTo(record.amountBalFor.abs()) != 0) {
			return false;
		}

		// 未勾选'业务号不同也参与核销'，&& 未匹配到业务号，跳过
		if (!scheme.isVerifiDiffBusiNo() && !bizNum.equals(record.bizNum)) {
			return false;
		}
		return true;
	}

	/**
	 * The base key adds plus or minus 5 and the amount or business-number step adds at most plus
	 * or minus 1, so the base key always decides first. For example, a smaller key with a larger
	 * amount gives -5 + 1 = -4; equal keys with balances 80 and 50 give 1.
	 */
	public Integer compareToByInt(ReciprocalRecord record, ReciprocalScheme scheme) {
		Integer comparRst = 0;

		String key = getBaseKey();
		String oppKey = record.getBaseKey();
		if (key.compareTo(oppKey) > 0) {
			comparRst += 5;
		} else if (key.compareTo(oppKey) < 0) {
			comparRst -= 5;
		}

		// When business numbers must match, they only break ties between equal absolute balances;
		// otherwise they are not consulted.
		if (!scheme.isVerifiDiffBusiNo()) {
			int rst = compareByAmount(record);// 先按金额
			// 金额相等再按业务号
			if (rst == 0) {
				comparRst += compareByBiznum(record);
			} else {
				comparRst += rst;
			}
		} else {
			comparRst += compareByAmount(record);// 否则按金额
		}

		return comparRst;
	}

	/**
	 * Returns the cached key unless the context's current unit name differs from the cached one;
	 * context.getCurUnit() must be non-null, since equals is called on it.
	 */
	public String groupByKey(ReciprocalContext context, boolean isContainAmt) {
		String ctxUnitName = context.getCurUnit();
		// curUnitName starts null, so unless setCurUnitName preset it, the first call counts as a
		// unit change and takes the rebuild path.
		if (groupByKey != null && ctxUnitName.equals(curUnitName)) {
			return groupByKey;
		}

		ReciprocalScheme scheme = context.getScheme();
		String key = getBaseFieldKey(scheme);

		// 组织变化时重建分组键
		if (!ctxUnitName.equals(curUnitName)) {
			curUnitName = ctxUnitName;
			// The absolute local balance is appended only on the unit-change path. For example, a
			// base field key of 1001-7-3-BN01 with amountBal -250.00 gives 1001-7-3-BN01-250.00.
			if (isContainAmt || scheme.isEquaCanVerfi()) {
				key = key + "-" + amountBal.abs();
			}
		}
		groupByKey = key;
		return groupByKey;
	}

	/**
	 * Null parts appear as the text null, and later setter calls on account, assgrp or currency do
	 * not refresh the cached value.
	 */
	public String getBaseKey() {
		if (baseKey == null) {
			baseKey = account + "-" + assgrp + "-" + currency;
		}

		return baseKey;
	}

	/**
	 * The result is cached, so the scheme option at the first call, or a value preset through
	 * setBaseFieldKey, fixes this key for the record's lifetime.
	 */
	private String getBaseFieldKey(ReciprocalScheme scheme) {
		if (baseFieldKey == null) {
			baseFieldKey = getBaseKey();
			if (!scheme.isVerifiDiffBusiNo()) {
				baseFieldKey = baseFieldKey + "-" + bizNum;
			}
		}

		return baseFieldKey;
	}

	/**
	 * Caches the direction from the sign of amountFor: positive gives 0 and zero or negative gives
	 * 1. amountFor must be set before the first call.
	 */
	public String entryType() {
		if (entryType == null) {
			if (amountFor.compareTo(BigDecimal.ZERO) > 0) {
				entryType = "0";
			} else {
				entryType = "1";
			}
		}

		return entryType;
	}

	// 减少剩余金额
	public void substractBalFor(BigDecimal writeOffAmtFor) {
		// Moves the balance toward zero for a positive amount: with direction 0, a balance of 100
		// less 30 gives 70; with direction 1, -100 gives -70.
		if ("0".equals(entryType())) {
			amountBalFor = amountBalFor.subtract(writeOffAmtFor);
		} else {
			amountBalFor = amountBalFor.add(writeOffAmtFor);
		}
	}

	public void substractBalLocal(BigDecimal writeOffAmt) {
		if ("0".equals(entryType())) {
			amountBal = amountBal.subtract(writeOffAmt);
		} else {
			amountBal = amountBal.add(writeOffAmt);
		}
	}

	// 增加剩余金额
	public void addBalFor(BigDecimal writeOffAmtFor) {
		// Reverses substractBalFor, so with direction 0 a balance of 70 with 30 added back returns
		// to 100, and with direction 1 -70 returns to -100.
		if ("0".equals(entryType())) {
			amountBalFor = amountBalFor.add(writeOffAmtFor);
		} else {
			amountBalFor = amountBalFor.subtract(writeOffAmtFor);
		}
	}

	public void addBalLocal(BigDecimal writeOffAmt) {
		if ("0".equals(entryType())) {
			amountBal = amountBal.add(writeOffAmt);
		} else {
			amountBal = amountBal.subtract(writeOffAmt);
		}
	}

	// 按业务号
	private int compareByBiznum(ReciprocalRecord record) {
		// Collapses String.compareTo to -1, 0 or 1 so it cannot outweigh the base-key step; both
		// bizNum values must be non-null.
		if (bizNum.compareTo(record.getBizNum()) > 0) {
			return 1;
		} else if (bizNum.compareTo(record.getBizNum()) < 0) {
			return -1;
		} else {
			return 0;
		}
	}

	// 按金额
	private int compareByAmount(ReciprocalRecord record) {
		// Sign and scale are ignored, so -80.0 and 80.00 compare as 0.
		BigDecimal amt = this.amountBalFor.abs();
		BigDecimal oppAmt = record.amountBalFor.abs();
		if (amt.compareTo(oppAmt) > 0) {
			return 1;
		} else if (amt.compareTo(oppAmt) < 0) {
			return -1;
		} else {
			return 0;
		}
	}

}
