/*
 * Carries the running state of a voucher submit check between validation steps: amount totals,
 * account and currency sets, per-account balances and row numbers, and flags for the kind of
 * voucher. Every collection and array starts empty or zero-filled, so a step can add to it without
 * a null check. Getters return the live objects, so a step that adds to a returned set or array
 * changes what later steps see. Setters replace the object outright. One derived query,
 * isFianlProcess, combines four of the source flags.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

/**
 * Overrides the parent's cash-flow amount and profit-and-loss cash-flow accessors, so parent code
 * calling them reads and writes the fields declared here.
 */
public class VoucherSubmitValidatorParam extends VoucherSaveValidatorParam {

    /**
     * Two int slots, both zero at start. The array is shared by reference with callers of getBits,
     * so writing an element through it changes this object.
     */
    private int[] bits = new int[] { 0, 0 };

    // 金额结果集
    private BigDecimal[][] amounts = { { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO },
        { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO } };

    // 现金流量发生额
    private BigDecimal[] cashAmt = new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };

    // 账户余额
    private Map<String, BigDecimal> curAccountBalance = new HashMap<String, BigDecimal>();
    
    // 科目行号
    private Map<String, Integer> accRowNumber = new HashMap<String, Integer>();

    // 辅助核算组合
    private Set<Long> assgrpSet = new HashSet<Long>();


    // 账号集合
    private Set<String> accountNumbers = new HashSet<String>();

    /**
     * Starts false and changes only through its setter. No logic in this class reads it.
     */
    private boolean includeBNAccount = false;

    private boolean includeBWAccount = false;

    // 是否存在主表现金流量
    private boolean mainCF = false;

    // 是否存在补充资料现金流量
    private boolean suppCF = false;

    // 损益类分录是否存在主表现金流量
    private boolean plMainCf = false;

    // 借方账号
    private Set<String> debitNumbers = new HashSet<String>();

    // 贷方账号
    private Set<String> creditNumbers = new HashSet<String>();

    /**
     * Empty list of Long ids at start. getReciAcct returns this same list, so appends made through
     * it stay here.
     */
    private List<Long> reciAcct = new ArrayList<>();

    /**
     * Holds untyped objects. It starts empty and is shared with callers of its getter.
     */
    private List<Object> oids = new ArrayList<>();

    // 是否损益结转生成的凭证
    private boolean isProfitVch = false;

    // 是否结转生成的凭证
    private boolean isCarryOver = false;

    // 是否期末调汇生成的凭证
    private boolean isQmth = false;

    // 是否存在等于0的行
    private boolean isZeroAmout = false;

    // 是否存在数据问题
    private boolean hasError = false;

    /**
     * Plain counter starting at zero. Nothing here increments it, so callers read it, change it
     * and write it back through getCount and setCount.
     */
    private int count = 0;

    // 存放数据对象
    private ExtendedDataEntity dataEntity;
    
    // 所有的币别
    private Set<Long> curIdSet = new HashSet<>(8);

    // 是否凭证摊销
    private boolean isVoucherAmort = false;

    // 是否自动转账
    private boolean isAutoTrans = false;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int[] getBits() {
        return bits;
    }

    public void setBits(int[] bits) {
        this.bits = bits;
    }

    /**
     * Returns the 2 by 3 matrix itself, with every cell starting at BigDecimal.ZERO. BigDecimal is
     * immutable, so a total is updated by storing a new value into the cell, e.g. amounts[0][1] =
     * amounts[0][1].add(x).
     */
    public BigDecimal[][] getAmounts() {
        return amounts;
    }

    public void setAmounts(BigDecimal[][] amounts) {
        this.amounts = amounts;
    }

    public boolean isIncludeBNAccount() {
        return includeBNAccount;
    }

    public void setIncludeBNAccount(boolean includeBNAccount) {
        this.includeBNAccount = includeBNAccount;
    }

    public boolean isIncludeBWAccount() {
        return includeBWAccount;
    }

    public void setIncludeBWAccount(boolean includeBWAccount) {
        this.includeBWAccount = includeBWAccount;
    }

    public boolean isMainCF() {
        return mainCF;
    }

    public void setMainCF(boolean mainCF) {
        this.mainCF = mainCF;
    }

    public boolean isSuppCF() {
        return suppCF;
    }

    public void setSuppCF(boolean suppCF) {
        this.suppCF = suppCF;
    }

    public Set<String> getDebitNumbers() {
        return debitNumbers;
    }

    public void setDebitNumbers(Set<String> debitNumbers) {
        this.debitNumbers = debitNumbers;
    }

    public Set<String> getCreditNumbers() {
        return creditNumbers;
    }

    public void setCreditNumbers(Set<String> creditNumbers) {
        this.creditNumbers = creditNumbers;
    }

    public List<Long> getReciAcct() {
        return reciAcct;
    }

    public void setReciAcct(List<Long> reciAcct) {
        this.reciAcct = reciAcct;
    }

    public List<Object> getOids() {
        return oids;
    }

    public void setOids(List<Object> oids) {
        this.oids = oids;
    }

    public boolean isProfitVch() {
        return isProfitVch;
    }

    public void setProfitVch(boolean isProfitVch) {
        this.isProfitVch = isProfitVch;
    }

    public boolean isQmth() {
        return isQmth;
    }

    public void setQmth(boolean isQmth) {
        this.isQmth = isQmth;
    }

    /**
     * True if any of four flags is set: period-end exchange adjustment, automatic transfer,
     * profit-and-loss carry-forward or amortisation. The carry-over flag is not included, so a
     * voucher marked only with setCarryOver(true) returns false.
     */
    public boolean isFianlProcess() {
        return (isQmth() || isAutoTrans() || isProfitVch() || isVoucherAmort());
    }

    public boolean isZeroAmout() {
        return isZeroAmout;
    }

    public void setZeroAmout(boolean isZeroAmout) {
        this.isZeroAmout = isZeroAmout;
    }

    public boolean isHasError() {
        return hasError;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public ExtendedDataEntity getDataEntity() {
        return this.dataEntity;
    }

    public void setDataEntity(ExtendedDataEntity entity) {
        this.dataEntity = entity;
    }

    /**
     * A key missing from this map reads as null, not zero. Callers adding into it need
     * getOrDefault or a null check.
     */
    public Map<String, BigDecimal> getCurAccountBalance() {
        return curAccountBalance;
    }

    public void setCurAccountBalance(Map<String, BigDecimal> curAccountBalance) {
        this.curAccountBalance = curAccountBalance;
    }

    /**
     * As with the balance map, an absent key reads as null. Unboxing that null into an int throws
     * NullPointerException.
     */
    public Map<String, Integer> getAccRowNumber() {
        return accRowNumber;
    }

    public void setAccRowNumber(Map<String, Integer> accRowNumber) {
        this.accRowNumber = accRowNumber;
    }
    public Set<Long> getAssgrpSet() {
        return assgrpSet;
    }

    public void setAssgrpSet(Set<Long> assgrpSet) {
        this.assgrpSet = assgrpSet;
    }

    public Set<String> getAccountNumbers() {
        return accountNumbers;
    }

    public void setAccountNumbers(Set<String> accountNumbers) {
        this.accountNumbers = accountNumbers;
    }

    @Override
    public BigDecimal[] getCashAmt() {
        return cashAmt;
    }

    @Override
    public void setCashAmt(BigDecimal[] cashAmt) {
        this.cashAmt = cashAmt;
    }

    public boolean isVoucherAmort() {
        return isVoucherAmort;
    }

    @Override
    public boolean isPlMainCf() {
        return plMainCf;
    }

    @Override
    public void setPlMainCf(boolean plMainCf) {
        this.plMainCf = plMainCf;
    }


    public void setVoucherAmort(boolean voucherAmort) {
        isVoucherAmort = voucherAmort;
    }

    public boolean isAutoTrans() {
        return isAutoTrans;
    }

    public void setAutoTrans(boolean autoTrans) {
        isAutoTrans = autoTrans;
    }

    /**
     * Starts with capacity 8 and grows as needed. Duplicate ids collapse to one entry, so its size
     * is the number of distinct currencies.
     */
    public Set<Long> getCurIdSet() {
        return curIdSet;
    }

    public void setCurIdSet(Set<Long> curIdSet) {
        this.curIdSet = curIdSet;
    }

    public boolean isCarryOver() {
        return isCarryOver;
    }

    public void setCarryOver(boolean carryOver) {
        isCarryOver = carryOver;
    }
}
