/*
 * Grouping key for voucher entries whose equality depends on an EntryMergeOption. Account,
 * auxiliary group, currency, unit and main cash-flow item are always compared, while description,
 * direction and price are compared only when their merge flag is off. The hash is computed once in
 * the constructor, which holds because no field has a setter.
 */
package kd.fi.gl.synvoucher;

import java.math.BigDecimal;

import kd.fi.gl.finalprocess.merge.EntryMergeOption;

public class GLVoucherEntryGroupKey {
	
	private String description;
	private Long accountId;
	private Long assGrpId;
	private Long oriCurrencyId;
	/**
	 * The rate is kept in the key but is neither hashed nor compared, so rows with different rates
	 * can share a key.
	 */
	private BigDecimal localExchangeRate;
	private Integer dcDirectory;
	private Long unitId;
	private BigDecimal price;
	private Long mainCfItemID;
	/**
	 * This option is read in calcHashCode and in every equals call, and equals uses this key's
	 * option, not the other key's.
	 */
	private EntryMergeOption entryMergeOption;

	
	//主现金流量项目
	public Long getMainCfItemID() {
		return mainCfItemID;
	}

	private int hashcode = 0;
	
	public GLVoucherEntryGroupKey(String description, 
								  long accountId,
								  long assGrpId, 
								  long oriCurrencyId,
								  BigDecimal localExchangeRate,
								  int dcDirectory,
								  long unitId,
								  BigDecimal price,
								  long mainCfItemID,
								  EntryMergeOption entryMergeOption) {
		this.description = description;
		this.accountId = accountId;
		this.assGrpId = assGrpId;
		this.oriCurrencyId = oriCurrencyId;
		this.localExchangeRate = localExchangeRate;
		this.dcDirectory = dcDirectory;
		this.unitId = unitId;
		this.price = price;
		this.mainCfItemID = mainCfItemID;
		this.entryMergeOption = entryMergeOption;
		
		// This runs last because calcHashCode reads every field set above.
		this.hashcode = calcHashCode();
	}
	
	/**
	 * Uses the usual 31-multiplier hash, and each unbraced if guards only the single line after
	 * it. With all three merge flags on, only account, auxiliary group, currency and unit feed the
	 * hash, so entries that differ only in description, direction or price hash alike.
	 */
	private int calcHashCode() {
		int result = 1;
		if(!this.entryMergeOption.isDescriptionMerge())//根据分录合并参数来计算hashcode
		result = 31 * result + (this.description == null ? 0 : this.description.hashCode());
		// These Long fields come from primitive constructor parameters, so they are never null
		// here.
		result = 31 * result + this.accountId.hashCode(); //科目
		result = 31 * result + this.assGrpId.hashCode();  //辅助项
		result = 31 * result + this.oriCurrencyId.hashCode(); //币别
		if(!this.entryMergeOption.isDcMerge())//根据分录合并参数来计算hashcode
		result = 31 * result + this.dcDirectory.hashCode(); //借贷
		result = 31 * result + this.unitId.hashCode(); //计量单位
		if(!this.entryMergeOption.isPriceMerge())//根据分录合并参数来计算hashcode
		result = 31 * result + this.price.hashCode(); //单价
		
		return result;
	}
	
	@Override
	public int hashCode() {
		return this.hashcode;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (false == (obj instanceof GLVoucherEntryGroupKey)) {
			return false;
		} else {
			GLVoucherEntryGroupKey b = (GLVoucherEntryGroupKey) obj;

			// Fields set from primitive parameters are never null, so in practice the null
			// branches matter only for description and price.
			if (accountId == null) {
				if (b.getAccountId() != null) {
					return false;
				}
			} else if (!accountId.equals(b.getAccountId())) {
				return false;
			}

			if (assGrpId == null) {
				if (b.getAssGrpId() != null) {
					return false;
				}
			} else if (!assGrpId.equals(b.getAssGrpId())) {
				return false;
			}

			if (oriCurrencyId == null) {
				if (b.getOriCurrencyId() != null) {
					return false;
				}
			} else if (!oriCurrencyId.equals(b.getOriCurrencyId())) {
				return false;
			}
			
			// When the direction merge flag is on, neither branch fires, and keys of opposite
			// direction compare equal.
			if(!this.entryMergeOption.isDcMerge() && dcDirectory == null) {
				if (b.getDcDirectory() != null) {
					return false;
				}
			}else if(!this.entryMergeOption.isDcMerge() &&!dcDirectory.equals(b.getDcDirectory())) {
				return false;
			}

			if(!this.entryMergeOption.isDescriptionMerge() && description == null) {
				if (b.getDescription() != null) {
					return false;
				}
			}else if(!this.entryMergeOption.isDescriptionMerge() && !description.equals(b.getDescription())) {
				return false;
			}

			if (unitId == null) {
				if (b.getUnitId() != null) {
					return false;
				}
			} else if (!unitId.equals(b.getUnitId())) {
				return false;
			}
			if(!this.entryMergeOption.isPriceMerge() && price == null) {
				if (b.getPrice() != null) {
					return false;
				}
			}else if(!this.entryMergeOption.isPriceMerge() && !price.equals(b.getPrice())) {
				return false;
			}
			
			// mainCfItemID is compared but not hashed, and equal keys still hash alike because
			// equals is stricter than the hash.
			if (mainCfItemID == null) {
				if (b.getMainCfItemID() != null) {
					return false;
				}
			} else if (!mainCfItemID.equals(b.getMainCfItemID())) {
				return false;
			}
			
			return true;
		}
	}

	//获得源分录的摘要
	public String getDescription() {
		return this.description;
	}

	public Long getAccountId() {
		return this.accountId;
	}

	public Long getAssGrpId() {
		return this.assGrpId;
	}

	public Long getOriCurrencyId() {
		return this.oriCurrencyId;
	}

	public BigDecimal getLocalExchangeRate() {
		return this.localExchangeRate;
	}
	
	public Integer getDcDirectory() {
		return this.dcDirectory;
	}
	
	public Long getUnitId() {
		return this.unitId;
	}
	public BigDecimal getPrice() {
		return this.price;
	}
}
