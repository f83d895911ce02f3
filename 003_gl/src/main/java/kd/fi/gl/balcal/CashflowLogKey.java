/*
 * Builds a cash flow grouping key that adds the voucher, org, book type and period from a dataset
 * row to the inherited item, currency and assist-group key. The four-argument constructor also
 * fills the inherited comassist list from the row's common-assist columns. getKeyValues flattens
 * everything into one array. Equality and hashing check the four row ids on top of the
 * superclass's own comparison, so two keys must match on both.
 */
package kd.fi.gl.balcal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.fi.gl.comassist.ComassistMidTransterModel;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.util.CommonAssistUtil;

public class CashflowLogKey extends CashflowKey {
   
    /**
     * These row ids are read once in the constructors and are used in equality, hashing and the
     * flattened key.
     */
    private long voucherId, orgId, bookTypeId, periodId;

    public CashflowLogKey(Row row, long cfItemId) {
        this(row, cfItemId, 0L);
    }
    public CashflowLogKey(Row row, long cfItemId, long assgrpId) {
        super(cfItemId,row.getLong("localcur"),assgrpId,new ArrayList<>(2));
        this.voucherId=row.getLong("id");
        this.orgId = row.getLong("org");
        this.bookTypeId =row.getLong("booktype");
        this.periodId = row.getLong("period");
    }
    
    public CashflowLogKey(Row row, long cfItemId, long assgrpId, ComassistMidTransterModel table) {
        super(cfItemId,row.getLong("localcur"),assgrpId,new ArrayList<>(2));
        this.voucherId=row.getLong("id");
        this.orgId=row.getLong("org");
        this.bookTypeId=row.getLong("booktype");
        this.periodId=row.getLong("period");
        // Stores one value per common-assist slot. Slots run from 1 up to the maximum count, and
        // each row value goes through the transfer model for its slot before it is stored.
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        for (int i = 1; i <= size; i++) {
        	comassist.add(table.convertMid(i, row.getLong(CommonAssistUtil.getComassistField(i))));
        }
    }
    @Override
    public Long[] getKeyValues() {
        // The order is fixed: voucher, org, book type, period, item, currency, assist group, then
        // the common-assist values. With two of those values the array has nine entries.
        List<Long> value = new ArrayList<>(10);
        value.add(voucherId);
        value.add(orgId);
        value.add(bookTypeId);
        value.add(periodId);
        value.add(getCfItemId());
        value.add(getCurrencyId());
        value.add(getAssgrpId());
        value.addAll(comassist);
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
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Each long is folded to an int by xoring its high and low halves, then mixed in with the
        // multiplier 31.
        result = prime * result + (int) (bookTypeId ^ (bookTypeId >>> 32));
        result = prime * result + (int) (orgId ^ (orgId >>> 32));
        result = prime * result + (int) (periodId ^ (periodId >>> 32));
        result = prime * result + (int) (voucherId ^ (voucherId >>> 32));
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // This needs an exact class match, so a plain superclass key never equals a log key, even
        // when their shared fields agree.
        if (getClass() != obj.getClass()) {
            return false;
        }
        CashflowLogKey other = (CashflowLogKey) obj;
        if (bookTypeId != other.bookTypeId) {
            return false;
        }
        if (orgId != other.orgId) {
            return false;
        }
        if (periodId != other.periodId) {
            return false;
        }
        if (voucherId != other.voucherId) {
            return false;
        }
        return true;
    }
    @Override
    public String toString() {
        return "voucherId=" + voucherId + ", orgId=" + orgId + ", bookTypeId=" + bookTypeId + ", periodId="
                + periodId + "," + super.toString();
    }

}
