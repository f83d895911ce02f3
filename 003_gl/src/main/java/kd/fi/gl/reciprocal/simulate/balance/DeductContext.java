/*
 * Holds the state shared by the steps of one balance deduction: the write-off parameters, a
 * multi-index cache of balances, a Boolean flag per balance, the voucher record list and a map of
 * voucher records keyed by a Long id. The holder does no work itself, and every field can be
 * replaced through its setter.
 */
package kd.fi.gl.reciprocal.simulate.balance;

import java.util.List;
import java.util.Map;

import kd.fi.gl.reciprocal.simulate.balance.vo.BalanceVO;
import kd.fi.gl.reciprocal.simulate.balance.vo.UnWriteOffVoucherVO;
import kd.fi.gl.util.MultiIndexTreeCache;

public class DeductContext {

	// 核销参数
	private WriteOffParam offParam;
	// 账户余额
	private MultiIndexTreeCache<BalanceVO> balanceCache;
	// 各余额的标识
	private Map<BalanceVO, Boolean> isLeavingSize;
	// 核销明细
	private List<UnWriteOffVoucherVO> records;

	public Map<Long, UnWriteOffVoucherVO> getOffRecords() {
		return offRecords;
	}

	public void setOffRecords(Map<Long, UnWriteOffVoucherVO> offRecords) {
		this.offRecords = offRecords;
	}

	/**
	 * This field stays null until setOffRecords is called, because the constructor does not set
	 * it.
	 */
	private Map<Long, UnWriteOffVoucherVO> offRecords = null;

	/**
	 * The constructor stores the given references as they are, so changes made through the context
	 * are seen by every other holder of those objects.
	 */
	public DeductContext(WriteOffParam offParam, MultiIndexTreeCache<BalanceVO> balanceCache,
			Map<BalanceVO, Boolean> isLeavingSize, List<UnWriteOffVoucherVO> records) {
		this.offParam = offParam;
		this.balanceCache = balanceCache;
		this.isLeavingSize = isLeavingSize;
		this.records = records;
	}

	public WriteOffParam getOffParam() {
		return offParam;
	}

	public void setOffParam(WriteOffParam offParam) {
		this.offParam = offParam;
	}

	public MultiIndexTreeCache<BalanceVO> getBalanceCache() {
		return balanceCache;
	}

	public void setBalanceCache(MultiIndexTreeCache<BalanceVO> balanceCache) {
		this.balanceCache = balanceCache;
	}

	public Map<BalanceVO, Boolean> getIsLeavingSize() {
		return isLeavingSize;
	}

	public void setIsLeavingSize(Map<BalanceVO, Boolean> isLeavingSize) {
		this.isLeavingSize = isLeavingSize;
	}

	public List<UnWriteOffVoucherVO> getRecords() {
		return records;
	}

	public void setRecords(List<UnWriteOffVoucherVO> records) {
		this.records = records;
	}
}
