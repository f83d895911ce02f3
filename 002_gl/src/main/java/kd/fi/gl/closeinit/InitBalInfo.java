/*
 * Holds one opening-balance row as working state: the dimension ids, the opening balance stored as
 * net debit minus credit, the year debit and credit amounts, and the comassist values in index
 * order. The end balances start equal to the opening balance, and they can be moved forward
 * through the setters together with lastPeriodId, exist and first. Four lists opened empty by init
 * are returned live by the getters. They hold the objects to insert, temporary and updated BalInfo
 * entries, and items to remove.
 */
package kd.fi.gl.closeinit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 临时存储一条期初余额行数据
 */
public class InitBalInfo {
    /** 组织,核算体系，科目表，科目，科目id，核算维度，币别,计量单位 */
    private long org, bookType, accounttable, account, accountid, assgrp, currency, measureunit;
    /**
     * 期初与期末的数量、原币、本位币均取期初借方减贷方；
     * 另存本年借方、贷方的数量、原币、本位币
     */
    private BigDecimal beginqty, beginfor, beginlocal, endqty, endfor, endlocal;
    private BigDecimal yeardebitqty, yeardebitfor, yeardebitlocal;
    private BigDecimal yearcreditqty, yearcreditfor, yearcreditlocal;
    /** 最近处理的期间id，初始为起始期间 */
    private long lastPeriodId;
    /** 初始为false */
    private boolean exist;
    /** 初始为true */
    private boolean first;

    /**
     * Delegates to init, which sets every field except accountid; accountid stays 0 until
     * setAccountid is called.
     */
    public InitBalInfo(Row row, long startPeriodId, int comsize) {
        init(row, startPeriodId, comsize);
    }

    /**
     * Because init is final it cannot be overridden, so the constructor never runs subclass code.
     * A second call resets the amounts, flags and four lists from the given row.
     */
    public final void init(Row row, long startPeriodId, int comsize) {
        this.org = row.getLong("org");
        this.bookType = row.getLong("booktype");
        this.accounttable = row.getLong("accounttable");
        this.account = row.getLong("account");
        this.assgrp = row.getLong("assgrp");
        this.currency = row.getLong("currency");
        this.measureunit = row.getLong("measureunit");

        // Example: begindebitqty 10 and begincreditqty 4 give beginqty 6, while 3 and 8 give -5.
        // If any of these columns comes back null, subtract throws NullPointerException.
        this.beginqty = row.getBigDecimal("begindebitqty").subtract(row.getBigDecimal("begincreditqty"));
        this.beginlocal = row.getBigDecimal("begindebitlocal").subtract(row.getBigDecimal("begincreditlocal"));
        this.beginfor = row.getBigDecimal("begindebitfor").subtract(row.getBigDecimal("begincreditfor"));
        // The end balances use the same formula, so they equal the begin values until a setter
        // replaces them.
        this.endqty = row.getBigDecimal("begindebitqty").subtract(row.getBigDecimal("begincreditqty"));
        this.endfor = row.getBigDecimal("begindebitfor").subtract(row.getBigDecimal("begincreditfor"));
        this.endlocal = row.getBigDecimal("begindebitlocal").subtract(row.getBigDecimal("begincreditlocal"));
        // Year debit and credit are kept as read, without netting.
        this.yeardebitqty = row.getBigDecimal("yeardebitqty");
        this.yeardebitfor = row.getBigDecimal("yeardebitfor");
        this.yeardebitlocal = row.getBigDecimal("yeardebitlocal");
        this.yearcreditqty = row.getBigDecimal("yearcreditqty");
        this.yearcreditfor = row.getBigDecimal("yearcreditfor");
        this.yearcreditlocal = row.getBigDecimal("yearcreditlocal");

        // exist starts false, first starts true and lastPeriodId starts at the start period,
        // whatever they held before.
        this.exist = false;
        this.first = true;
        this.lastPeriodId = startPeriodId;
        // The four lists are replaced with new empty ones, so lists handed out by earlier getter
        // calls are no longer the ones this object holds.
        this.inserts = new ArrayList<>();
        this.infoTemp = new ArrayList<>();
        this.rmvList = new ArrayList<>();
        this.updateList = new ArrayList<>();

        // Values are appended in order, so index 0 holds comassist1; with comsize 0 nothing is
        // added.
        for (int i = 1; i <= comsize; i++) {
            comassist.add(row.getLong("comassist" + i));
        }
    }

    /**
     * Declared below init, but its initializer runs before the constructor body, so the list
     * exists when init appends to it.
     */
    private List<Long> comassist = new ArrayList<>(2);
    /** 待新增的数据 */
    List<DynamicObject> inserts;
    /** 临时存放的余额信息 */
    List<BalInfo> infoTemp;
    // 待更新的余额信息
    List<BalInfo> updateList;
    // 待删除的数据
    List<Object> rmvList;

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public long getBookType() {
        return bookType;
    }

    public void setBookType(long bookType) {
        this.bookType = bookType;
    }

    public long getAccounttable() {
        return accounttable;
    }

    public void setAccounttable(long accounttable) {
        this.accounttable = accounttable;
    }

    public long getAccount() {
        return account;
    }

    public void setAccount(long account) {
        this.account = account;
    }

    public long getAccountid() {
        return accountid;
    }

    public void setAccountid(long accountid) {
        this.accountid = accountid;
    }

    public long getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(long assgrp) {
        this.assgrp = assgrp;
    }

    public long getCurrency() {
        return currency;
    }

    public void setCurrency(long currency) {
        this.currency = currency;
    }

    public long getMeasureunit() {
        return measureunit;
    }

    public void setMeasureunit(long measureunit) {
        this.measureunit = measureunit;
    }

    public BigDecimal getEndqty() {
        return endqty;
    }

    public void setEndqty(BigDecimal endqty) {
        this.endqty = endqty;
    }

    public BigDecimal getBeginqty() {
        return beginqty;
    }

    public void setBeginqty(BigDecimal beginqty) {
        this.beginqty = beginqty;
    }

    public BigDecimal getBeginfor() {
        return beginfor;
    }

    public void setBeginfor(BigDecimal beginfor) {
        this.beginfor = beginfor;
    }

    public BigDecimal getBeginlocal() {
        return beginlocal;
    }

    public void setBeginlocal(BigDecimal beginlocal) {
        this.beginlocal = beginlocal;
    }

    public BigDecimal getEndfor() {
        return endfor;
    }

    public void setEndfor(BigDecimal endfor) {
        this.endfor = endfor;
    }

    public BigDecimal getEndlocal() {
        return endlocal;
    }

    public void setEndlocal(BigDecimal endlocal) {
        this.endlocal = endlocal;
    }

    public BigDecimal getYeardebitqty() {
        return yeardebitqty;
    }

    public void setYeardebitqty(BigDecimal yeardebitqty) {
        this.yeardebitqty = yeardebitqty;
    }

    public BigDecimal getYeardebitfor() {
        return yeardebitfor;
    }

    public void setYeardebitfor(BigDecimal yeardebitfor) {
        this.yeardebitfor = yeardebitfor;
    }

    public BigDecimal getYeardebitlocal() {
        return yeardebitlocal;
    }

    public void setYeardebitlocal(BigDecimal yeardebitlocal) {
        this.yeardebitlocal = yeardebitlocal;
    }

    public BigDecimal getYearcreditqty() {
        return yearcreditqty;
    }

    public void setYearcreditqty(BigDecimal yearcreditqty) {
        this.yearcreditqty = yearcreditqty;
    }

    public BigDecimal getYearcreditfor() {
        return yearcreditfor;
    }

    public void setYearcreditfor(BigDecimal yearcreditfor) {
        this.yearcreditfor = yearcreditfor;
    }

    public BigDecimal getYearcreditlocal() {
        return yearcreditlocal;
    }

    public void setYearcreditlocal(BigDecimal yearcreditlocal) {
        this.yearcreditlocal = yearcreditlocal;
    }

    public long getLastPeriodId() {
        return lastPeriodId;
    }

    public void setLastPeriodId(long lastPeriodId) {
        this.lastPeriodId = lastPeriodId;
    }

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    /**
     * The list getters return the held lists themselves, so additions made by callers change this
     * object's state.
     */
    public List<BalInfo> getInfoTemp() {
        return infoTemp;
    }

    public List<BalInfo> getUpdateList() {
        return updateList;
    }

    public List<Object> getRmvList() {
        return rmvList;
    }

    public List<DynamicObject> getInserts() {
        return inserts;
    }

    /**
     * Values follow comassist index order, and after one init the list size equals comsize.
     */
    public List<Long> getComassist() {
        return comassist;
    }
}
