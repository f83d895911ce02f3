/*
 * Plain serializable holder for one reciprocal write-off log entry. It carries the organisation,
 * book type, period, write-off date, account table, account, dimension combination, two currency
 * and amount pairs, the two linked entry ids, the writer and a type code. It has no logic: each
 * private field has a getter and a setter that return and store the value unchanged. Callers fill
 * it field by field and read it back.
 */
package kd.fi.gl.reciprocal;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Every field is an object type, so any property never set stays null rather than zero, and
 * readers must handle null ids and amounts.
 */
public class ReciprocalLog implements Serializable {

    private Long id;
    private Long org;
    private Long bookType;
    private Long period;
    private Date writeOffDate;
    private Long acctTable;
    private Long account;
    private Long assgrp;
    private Long currency;
    /**
     * BigDecimal keeps the exact scale, so 100.00 and 100.0 stay distinct values here, though
     * BigDecimal.compareTo treats them as equal.
     */
    private BigDecimal amountFor;
    private Long localCurrency;
    private BigDecimal amount;
    private Long buyerEntryId;
    private Long writeOffEntryId;
    private Long writer;
    private String writeOffType;

    public Long getId() {
        return id;
    }

    public void setId(Long lId) {
        this.id = lId;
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

    public Date getWriteOffDate() {
        return writeOffDate;
    }

    /**
     * Stores the caller's Date reference as it is; Date is mutable, so later changes the caller
     * makes to that object show through getWriteOffDate.
     */
    public void setWriteOffDate(Date dWriteOffDate) {
        this.writeOffDate = dWriteOffDate;
    }

    public Long getAcctTable() {
        return acctTable;
    }

    public void setAcctTable(Long lAcctTable) {
        this.acctTable = lAcctTable;
    }

    public Long getAccount() {
        return account;
    }

    public void setAccount(Long lAccount) {
        this.account = lAccount;
    }

    public Long getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(Long lAssgrp) {
        this.assgrp = lAssgrp;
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

    public void setAmountFor(BigDecimal bAmountFor) {
        this.amountFor = bAmountFor;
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

    public void setAmount(BigDecimal bAmount) {
        this.amount = bAmount;
    }

    public Long getBuyerEntryId() {
        return buyerEntryId;
    }

    public void setBuyerEntryId(Long lBuyerEntryId) {
        this.buyerEntryId = lBuyerEntryId;

    }

    public Long getWriteOffEntryId() {
        return writeOffEntryId;
    }

    public void setWriteOffEntryId(Long lWriteOffEntryId) {
        this.writeOffEntryId = lWriteOffEntryId;
    }

    public Long getWriter() {
        return writer;
    }

    public void setWriter(Long lWriter) {
        this.writer = lWriter;
    }

    public String getWriteOffType() {
        return writeOffType;
    }

    public void setWriteOffType(String sWriteOffType) {
        this.writeOffType = sWriteOffType;
    }

}
