/*
 * Extends BalanceKey with voucher, org, book type and period ids, all read from one query Row, so
 * a log entry is keyed per voucher as well as per balance dimension. The constructor fills the
 * inherited comassist list by converting each raw comassist column through the
 * ComassistMidTransterModel. getKeyValues puts the four extra ids ahead of the inherited values.
 * hashCode, equals and toString chain to BalanceKey and then add the four ids.
 */
package kd.fi.gl.balcal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.fi.gl.comassist.ComassistMidTransterModel;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.util.CommonAssistUtil;

public class BalanceLogKey extends BalanceKey {
    private long voucherId;
    private long orgId;
    private long bookTypeId;
    private long periodId;

    public BalanceLogKey(Row row, long acctTableId, ComassistMidTransterModel table) {
        // The masterid column becomes the account id, so accounts are keyed by masterid here; the
        // comassist list starts empty and is filled below.
        super(acctTableId, row.getLong("masterid"), row.getLong("currency"), row.getLong("assgrp"),
                row.getLong("measureunit"),
                new ArrayList<Long>(2));
        this.voucherId = row.getLong("id");
        this.orgId = row.getLong("org");
        this.bookTypeId = row.getLong("booktype");
        this.periodId = row.getLong("period");
        // One entry is added for each key that ComAssistTable.getMaxCommonAssistKeys reports,
        // indexed from 1. Each raw value read through CommonAssistUtil.getComassistField(i) passes
        // through table.convertMid before it is stored, so the list length equals that count.
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        for (int i = 1; i <= size; i++) {
            comassist.add(table.convertMid(i, row.getLong(CommonAssistUtil.getComassistField(i))));
        }
    }

    @Override
    public Long[] getKeyValues() {
        // The order is voucher, org, book type and period, followed by the same sequence as
        // BalanceKey.getKeyValues; with two comassist values the array holds 11 entries.
        List<Long> value = new ArrayList<>(10);
        value.add(this.voucherId);
        value.add(this.orgId);
        value.add(this.bookTypeId);
        value.add(this.periodId);
        value.add(this.getAccountId());
        value.add(this.getAccountTableId());
        value.add(this.getCurrencyId());
        value.add(this.getAssgrpId());
        value.add(this.getMeasureunitId());
        value.addAll(this.comassist);
        return value.toArray(new Long[0]);
    }

    public long getVoucherId() {
        return voucherId;
    }

    public long getOrgId() {
        return orgId;
    }


    public long getBookTypeId() {
        return bookTypeId;
    }

    public long getPeriodId() {
        return periodId;
    }

    /**
     * Returns the live list, so changes made by the caller alter how this key compares in equals.
     */
    public List<Long> getComassist() {
        return comassist;
    }

    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (int) (this.bookTypeId ^ (this.bookTypeId >>> 32));
        result = prime * result + (int) (this.orgId ^ (this.orgId >>> 32));
        result = prime * result + (int) (this.periodId ^ (this.periodId >>> 32));
        result = prime * result + (int) (this.voucherId ^ (this.voucherId >>> 32));
        return result;
    }


    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // BalanceKey.equals checks the shared dimensions, comassist included; the four ids of this
        // class are compared after it.
        if (!super.equals(obj)) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final BalanceLogKey other = (BalanceLogKey) obj;
        if (this.bookTypeId != other.bookTypeId) {
            return false;
        }
        if (this.orgId != other.orgId) {
            return false;
        }
        if (this.periodId != other.periodId) {
            return false;
        }
        if (this.voucherId != other.voucherId) {
            return false;
        }
        return true;
    }


    public String toString() {
        return "voucherId=" + this.voucherId + ",orgId=" + this.orgId + ", bookTypeId=" + this.bookTypeId
                + ", periodId=" + this.periodId + ","
                + super.toString();
    }
}
