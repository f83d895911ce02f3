/*
 * Carries one voucher entry line with its ids, account, assist group, currencies, dates, texts,
 * amounts, direction and status, plus two leaving amounts. Instances are made by filling the
 * nested Builder with chained setters and calling its builder() method, which copies every builder
 * field into a new object in one step. Assist group values arrive as JSON text, are parsed into a
 * map inside the builder, and can be turned back into JSON text with getAssgrpValStr. After
 * building, every field can still be replaced through the plain setters.
 */
package kd.fi.gl.reciprocal.simulate.balance.vo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.util.StringUtils;

public class UnWriteOffVoucherVO {
    private long id;
    private long voucherId;
    private long ventryId;
    private long account;
    private long assgrp;
    /**
     * Stays null when the builder's setAssgrpVal was never called, or when a null map is set
     * later; getAssgrpValStr covers that case.
     */
    private Map<String, Object> assgrpVal;
    private long currency;
    private long localcurrency;
    private Date bizDate;
    private Date expireDate;
    private String description;
    private String biznum;
    /**
     * These four amounts are copied as given from the builder; nothing in this class checks them
     * against each other or against the leaving amounts.
     */
    private BigDecimal amountfor;
    private BigDecimal amountbalfor;
    private BigDecimal amount;
    private BigDecimal amountbal;
    private int entryDc;
    private String status;
    /**
     * Null unless the builder set them, since unset BigDecimal builder fields keep their default.
     */
    private BigDecimal leavingAmount;
    private BigDecimal leavingAmountFor;

    /**
     * Mirrors every field of the outer class. Fields left unset stay at Java defaults, 0 for the
     * long ids and for entryDc, and null for the dates, texts, amounts and map, and are copied as
     * such.
     */
    public static class Builder {
        private long id;
        private long voucherId;
        private long ventryId;
        private long account;
        private long assgrp;
        private Map<String, Object> assgrpVal;
        private long currency;
        private long localcurrency;
        private Date bizDate;
        private Date expireDate;
        private String description;
        private String biznum;
        private BigDecimal amountfor;
        private BigDecimal amountbalfor;
        private BigDecimal amount;
        private BigDecimal amountbal;
        private int entryDc;
        private String status;
        private BigDecimal leavingAmount;
        private BigDecimal leavingAmountFor;

        public Builder setId(long id) {
            this.id = id;
            return this;
        }

        public Builder setVoucherId(long voucherId) {
            this.voucherId = voucherId;
            return this;
        }

        public Builder setVentryId(long ventryId) {
            this.ventryId = ventryId;
            return this;
        }

        public Builder setAccount(long account) {
            this.account = account;
            return this;
        }

        public Builder setAssgrp(long assgrp) {
            this.assgrp = assgrp;
            return this;
        }

        /**
         * Parses the JSON text into a map, so text with one key a mapped to 1 gives a map with
         * that single entry. Null or empty text gives an empty map instead. Malformed text makes
         * the parse throw, and then nothing is stored.
         */
        public Builder setAssgrpVal(String assgrpVal) {
            if (StringUtils.isNotEmpty(assgrpVal)) {
                this.assgrpVal = JSONObject.parseObject(assgrpVal);
            } else {
                this.assgrpVal = new HashMap<>(0);
            }
            return this;
        }

        public Builder setCurrency(long currency) {
            this.currency = currency;
            return this;
        }

        public Builder setLocalcurrency(long localcurrency) {
            this.localcurrency = localcurrency;
            return this;
        }

        public Builder setBizDate(Date bizDate) {
            this.bizDate = bizDate;
            return this;
        }

        public Builder setExpireDate(Date expireDate) {
            this.expireDate = expireDate;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setBiznum(String biznum) {
            this.biznum = biznum;
            return this;
        }

        /**
         * The leaving amounts are set on their own and are not derived from amountbal or
         * amountbalfor.
         */
        public Builder setLeavingAmount(BigDecimal leavingAmount) {
            this.leavingAmount = leavingAmount;
            return this;
        }

        public Builder setLeavingAmountFor(BigDecimal leavingAmountFor) {
            this.leavingAmountFor = leavingAmountFor;
            return this;
        }

        public Builder setAmountfor(BigDecimal amountfor) {
            this.amountfor = amountfor;
            return this;
        }

        public Builder setAmountbalfor(BigDecimal amountbalfor) {
            this.amountbalfor = amountbalfor;
            return this;
        }

        public Builder setAmount(BigDecimal amount) {
            this.amount = amount;
            return this;
        }

        public Builder setAmountbal(BigDecimal amountbal) {
            this.amountbal = amountbal;
            return this;
        }

        public Builder setEntryDc(int entryDc) {
            this.entryDc = entryDc;
            return this;
        }

        public Builder setStatus(String status) {
            this.status = status;
            return this;
        }

        /**
         * Each call makes a new instance from the current builder fields, so one builder can be
         * changed and reused; all instances from one builder share the same parsed map object.
         */
        public UnWriteOffVoucherVO builder() {
            return new UnWriteOffVoucherVO(this);
        }
    }

    /**
     * Plain one-to-one copy with no validation; the assgrpVal map is shared with the builder, not
     * duplicated.
     */
    public UnWriteOffVoucherVO(Builder builder) {
        this.id = builder.id;
        this.voucherId = builder.voucherId;
        this.ventryId = builder.ventryId;
        this.account = builder.account;
        this.assgrp = builder.assgrp;
        this.assgrpVal = builder.assgrpVal;
        this.currency = builder.currency;
        this.localcurrency = builder.localcurrency;
        this.bizDate = builder.bizDate;
        this.expireDate = builder.expireDate;
        this.description = builder.description;
        this.biznum = builder.biznum;
        this.amountfor = builder.amountfor;
        this.amountbalfor = builder.amountbalfor;
        this.amount = builder.amount;
        this.amountbal = builder.amountbal;
        this.status = builder.status;
        this.entryDc = builder.entryDc;
        this.leavingAmountFor = builder.leavingAmountFor;
        this.leavingAmount = builder.leavingAmount;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(long voucherId) {
        this.voucherId = voucherId;
    }

    public long getVentryId() {
        return ventryId;
    }

    public void setVentryId(long ventryId) {
        this.ventryId = ventryId;
    }

    public long getAccount() {
        return account;
    }

    public void setAccount(long account) {
        this.account = account;
    }

    public long getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(long assgrp) {
        this.assgrp = assgrp;
    }

    /**
     * Returns the live map, so changes made through it show up in getAssgrpValStr.
     */
    public Map<String, Object> getAssgrpVal() {
        return assgrpVal;
    }

    public void setAssgrpVal(Map<String, Object> assgrpVal) {
        this.assgrpVal = assgrpVal;
    }

    /**
     * Serializes the map to JSON text. A null map yields {} rather than null, so the result is a
     * string in both cases; a map with key a mapped to 1 gives {"a":1}.
     */
    public String getAssgrpValStr() {
        if (Objects.isNull(assgrpVal)) {
            return JSON.toJSONString(new HashMap<>(0));
        }
        return JSON.toJSONString(assgrpVal);
    }

    public long getCurrency() {
        return currency;
    }

    public void setCurrency(long currency) {
        this.currency = currency;
    }

    public long getLocalcurrency() {
        return localcurrency;
    }

    public void setLocalcurrency(long localcurrency) {
        this.localcurrency = localcurrency;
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

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBiznum() {
        return biznum;
    }

    public void setBiznum(String biznum) {
        this.biznum = biznum;
    }

    public BigDecimal getAmountfor() {
        return amountfor;
    }

    public void setAmountfor(BigDecimal amountfor) {
        this.amountfor = amountfor;
    }

    public BigDecimal getAmountbalfor() {
        return amountbalfor;
    }

    public void setAmountbalfor(BigDecimal amountbalfor) {
        this.amountbalfor = amountbalfor;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmountbal() {
        return amountbal;
    }

    public void setAmountbal(BigDecimal amountbal) {
        this.amountbal = amountbal;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public BigDecimal getLeavingAmount() {
        return leavingAmount;
    }

    /**
     * Replaces the value outright; no bound is checked against amount or amountbal.
     */
    public void setLeavingAmount(BigDecimal leavingAmount) {
        this.leavingAmount = leavingAmount;
    }

    public BigDecimal getLeavingAmountFor() {
        return leavingAmountFor;
    }

    /**
     * Like setLeavingAmount, this takes any value, null included, and nothing ties it to
     * amountbalfor.
     */
    public void setLeavingAmountFor(BigDecimal leavingAmountFor) {
        this.leavingAmountFor = leavingAmountFor;
    }

    public int getEntryDc() {
        return entryDc;
    }

    /**
     * Stored as given; no range of direction values is checked here.
     */
    public void setEntryDc(int entryDc) {
        this.entryDc = entryDc;
    }

    /**
     * Lists the ids, assist group id, currencies, dates, texts and both leaving amounts; account,
     * the map, the four amount fields, entryDc and status are left out.
     */
    @Override
    public String toString() {
        return "UnWriteOffVoucherVO{" +
                "id=" + id +
                ", voucherId=" + voucherId +
                ", ventryId=" + ventryId +
                ", assgrp=" + assgrp +
                ", currency=" + currency +
                ", localcurrency=" + localcurrency +
                ", bizDate=" + bizDate +
                ", expireDate=" + expireDate +
                ", description='" + description + '\'' +
                ", biznum='" + biznum + '\'' +
                ", leavingAmount=" + leavingAmount +
                ", leavingAmountFor=" + leavingAmountFor +
                '}';
    }
}
