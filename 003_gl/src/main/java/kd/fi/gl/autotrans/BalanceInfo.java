/*
 * Accumulates local and foreign-currency balances from AmountInfo lines passed one at a time to
 * update. Each call adds to six running totals, debit, credit and end for both currencies, and to
 * local-currency balances keyed by account, by assgrp, by account then assgrp, and by account,
 * assgrp and measure unit together with quantity. A line whose dc is "1" is a debit and raises the
 * end and keyed balances; any other dc is a credit and lowers them. getLocBalanceByAccountIds then
 * sums the per-account balances over a chosen set of account ids.
 */
package kd.fi.gl.autotrans;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.common.Tuple;
import kd.fi.gl.finalprocess.info.AmountInfo;

public class BalanceInfo {

    /**
     * Foreign end balance across all updates: foreign debits minus foreign credits.
     */
    private BigDecimal endForSum = BigDecimal.ZERO;
    private BigDecimal endLocalSum = BigDecimal.ZERO;
    private BigDecimal creditForSum = BigDecimal.ZERO;
    private BigDecimal creditLocalSum = BigDecimal.ZERO;
    private BigDecimal debitForSum = BigDecimal.ZERO;
    private BigDecimal debitLocalSum = BigDecimal.ZERO;
    
    /**
     * Local balance per assgrp id, summed over every account that used that assgrp.
     */
    private Map<Long, BigDecimal> assgrp2balancne;
    private Map<Long, BigDecimal> account2balance;
    private Map<Long, BigDecimal> measureunit2balancne;

    /**
     * Key1 科目ID
     * Key2 组合ID
     * */
    private Map<Long, Map<Long, BigDecimal>> account2assgrp2balance;
    /**
     * Key1 科目ID
     * Key2 组合ID
     * Key3 计量单位ID
     * */
    private Map<Long, Map<Long, Map<Long, Tuple<BigDecimal, BigDecimal>>>> account2assgrp2measureunit2balance;

    public BigDecimal getEndForSum() {
        return endForSum;
    }

    /**
     * Adds the argument to the running total instead of replacing it, as do the other five sum
     * setters; a null argument throws from BigDecimal.add.
     */
    public void setEndForSum(BigDecimal endForSum) {
        this.endForSum = this.endForSum.add(endForSum);
    }

    public BigDecimal getEndLocalSum() {
        return endLocalSum;
    }

    public void setEndLocalSum(BigDecimal endLocalSum) {
        this.endLocalSum = this.endLocalSum.add(endLocalSum);
    }

    public BigDecimal getCreditForSum() {
        return creditForSum;
    }

    public void setCreditForSum(BigDecimal creditForSum) {
        this.creditForSum = this.creditForSum.add(creditForSum);
    }

    public BigDecimal getCreditLocalSum() {
        return creditLocalSum;
    }

    public void setCreditLocalSum(BigDecimal creditLocalSum) {
        this.creditLocalSum = this.creditLocalSum.add(creditLocalSum);
    }

    public BigDecimal getDebitForSum() {
        return debitForSum;
    }

    public void setDebitForSum(BigDecimal debitForSum) {
        this.debitForSum = this.debitForSum.add(debitForSum);
    }

    public BigDecimal getDebitLocalSum() {
        return debitLocalSum;
    }

    public void setDebitLocalSum(BigDecimal debitLocalSum) {
        this.debitLocalSum = this.debitLocalSum.add(debitLocalSum);
    }

    /**
     * Creates an empty map on first access so callers get a non-null map; the field itself is
     * returned, so changes callers make to it alter this object's balances.
     */
    public Map<Long, BigDecimal> getAssgrp2balancne() {
        if (this.assgrp2balancne == null){
            assgrp2balancne = new HashMap<>(0);
        }
        return assgrp2balancne;
    }

    public void setAssgrp2balancne(Map<Long, BigDecimal> assgrp2balancne) {
        this.assgrp2balancne = assgrp2balancne;
    }

    public Map<Long, BigDecimal> getAccount2balance() {
        if (this.account2balance == null){
            account2balance = new HashMap<>(0);
        }
        return account2balance;
    }

    public void setAccount2balance(Map<Long, BigDecimal> account2balance) {
        this.account2balance = account2balance;
    }

    public Map<Long, Map<Long, BigDecimal>> getAccount2assgrp2balance() {
        if (this.account2assgrp2balance == null){
            account2assgrp2balance = new HashMap<>(0);
        }
        return account2assgrp2balance;
    }

    public void setAccount2assgrp2balance(Map<Long, Map<Long, BigDecimal>> account2assgrp2balance) {
        this.account2assgrp2balance = account2assgrp2balance;
    }
    
    

    public Map<Long, Map<Long, Map<Long, Tuple<BigDecimal, BigDecimal>>>> getAccount2assgrp2measureunit2balance() {
        if (this.account2assgrp2measureunit2balance == null){
            account2assgrp2measureunit2balance = new HashMap<>(0);
        }
        return account2assgrp2measureunit2balance;
    }

    public void setAccount2assgrp2measureunit2balance(Map<Long, Map<Long, Map<Long, Tuple<BigDecimal, BigDecimal>>>> account2assgrp2measureunit2balance) {
        this.account2assgrp2measureunit2balance = account2assgrp2measureunit2balance;
    }

    /**
     * Unlike the other map getters this one creates nothing, so it returns null until update or
     * the setter has run.
     */
    public Map<Long, BigDecimal> getMeasureunit2balancne() {
        return measureunit2balancne;
    }

    public void setMeasureunit2balancne(Map<Long, BigDecimal> measureunit2balancne) {
        this.measureunit2balancne = measureunit2balancne;
    }

    /**
     * Null input is ignored. Example: a debit of local 100 followed by a credit of local 30 leaves
     * debitLocalSum 100, creditLocalSum 30 and endLocalSum 70.
     */
    public void update(AmountInfo amount){
        if (amount == null){
            return;
        }

        // Only the exact string "1" counts as debit; null or any other value takes the credit
        // branch.
        if ("1".equals(amount.getDc())){
            this.setDebitLocalSum(amount.getLocAmount());
            this.setEndLocalSum(amount.getLocAmount());
            this.setDebitForSum(amount.getOriAmount());
            this.setEndForSum(amount.getOriAmount());
        }else {
            this.setCreditLocalSum(amount.getLocAmount());
            this.setEndLocalSum(amount.getLocAmount().negate());
            this.setCreditForSum(amount.getOriAmount());
            this.setEndForSum(amount.getOriAmount().negate());
        }
        updateAccoutAndAssgrpBalanceInfo(amount);
    }

    /**
     * Reads each nested map from the outside in, creating any missing level, then writes the
     * results back from the inside out so that newly created inner maps get attached to their
     * parents.
     */
    private void updateAccoutAndAssgrpBalanceInfo(AmountInfo amount) {
        Long accountId = amount.getAccountId();
        Long assgrpId = amount.getAssgrpId();
        Long measureunitId = amount.getMeasureUnitID();
        if (account2balance == null){
            account2balance = new HashMap<>();
        }
        if (assgrp2balancne == null){
            assgrp2balancne = new HashMap<>();
        }
        if (account2assgrp2balance == null){
            account2assgrp2balance = new HashMap<>();
        }
        // A map created here reaches the outer map only through the put near the end of this
        // method, so that put must remain.
        Map<Long, BigDecimal> assgrp2amount = account2assgrp2balance.get(accountId);
        if (assgrp2amount == null){
            assgrp2amount = new HashMap<>();
        }
        
        if (account2assgrp2measureunit2balance == null){
            account2assgrp2measureunit2balance = new HashMap<>();
        }
        if (measureunit2balancne == null){
            measureunit2balancne = new HashMap<>();
        }
        Map<Long, Map<Long, Tuple<BigDecimal, BigDecimal>>> assgrp2measureunit2amount = account2assgrp2measureunit2balance.get(accountId);
        if (assgrp2measureunit2amount == null){
            assgrp2measureunit2amount = new HashMap<>();
        }
        Map<Long, Tuple<BigDecimal, BigDecimal>> measureunit2amount = assgrp2measureunit2amount.get(assgrpId);
        if (measureunit2amount == null){
            measureunit2amount = new HashMap<>();
        }

        // 科目余额
        BigDecimal accountLocAmount = account2balance.get(accountId) == null? BigDecimal.ZERO : account2balance.get(accountId);
        // 组合余额
        BigDecimal assgrpLocAmount = assgrp2balancne.get(assgrpId) == null? BigDecimal.ZERO : assgrp2balancne.get(assgrpId);
        // 科目+组合余额
        BigDecimal accountAssgrpLocAmount = assgrp2amount.get(assgrpId) == null? BigDecimal.ZERO : assgrp2amount.get(assgrpId);
        // 科目+组合+计量单位的余额及数量
        Tuple<BigDecimal, BigDecimal> accountAssgrpMeasureunitLocAmount = measureunit2amount.get(measureunitId) == null? new Tuple<>(BigDecimal.ZERO, BigDecimal.ZERO) : measureunit2amount.get(measureunitId);
    
        // Quantity follows the amount's sign: a debit adds the quantity and a credit subtracts it.
        // In the tuple, item1 is the local amount and item2 the quantity.
        if ("1".equals(amount.getDc())){
            accountLocAmount = accountLocAmount.add(amount.getLocAmount());
            assgrpLocAmount = assgrpLocAmount.add(amount.getLocAmount());
            accountAssgrpLocAmount = accountAssgrpLocAmount.add(amount.getLocAmount());
            accountAssgrpMeasureunitLocAmount.item1 = accountAssgrpMeasureunitLocAmount.item1.add(amount.getLocAmount());
            accountAssgrpMeasureunitLocAmount.item2 = accountAssgrpMeasureunitLocAmount.item2.add(amount.getQty());
        }else {
            accountLocAmount = accountLocAmount.add(amount.getLocAmount().negate());
            assgrpLocAmount = assgrpLocAmount.add(amount.getLocAmount().negate());
            accountAssgrpLocAmount = accountAssgrpLocAmount.add(amount.getLocAmount().negate());
            accountAssgrpMeasureunitLocAmount.item1 = accountAssgrpMeasureunitLocAmount.item1.add(amount.getLocAmount().negate());
            accountAssgrpMeasureunitLocAmount.item2 = accountAssgrpMeasureunitLocAmount.item2.add(amount.getQty().negate());
        }
        // BigDecimal is immutable, so each new sum has to be put back. The tuple is changed in
        // place, but it is put again as well so that a newly created tuple is stored.
        account2balance.put(accountId, accountLocAmount);
        assgrp2balancne.put(assgrpId, assgrpLocAmount);
        assgrp2amount.put(assgrpId, accountAssgrpLocAmount);
        account2assgrp2balance.put(accountId, assgrp2amount);
        measureunit2amount.put(measureunitId, accountAssgrpMeasureunitLocAmount);
        assgrp2measureunit2amount.put(assgrpId,measureunit2amount);
        account2assgrp2measureunit2balance.put(accountId, assgrp2measureunit2amount);
    }
    
    /**
     * 按科目ID汇总本位币余额
     * */
    public BigDecimal getLocBalanceByAccountIds(Set<Long> accountIds) {

        // Returns zero when nothing has been recorded. A null accountIds set throws only when the
        // map holds entries.
        BigDecimal result = BigDecimal.ZERO;
        if (account2balance == null || account2balance.isEmpty()){
            return result;
        }
        // Ids missing from the map add nothing. Example: ids {1, 2, 3} with balances 70 and -20
        // recorded for 1 and 2 give 50.
        for (Long accountId : accountIds) {
            BigDecimal locAmount = account2balance.get(accountId);
            if (locAmount != null) {
                result = result.add(locAmount);
            }
        }
        return result;
    }
}
