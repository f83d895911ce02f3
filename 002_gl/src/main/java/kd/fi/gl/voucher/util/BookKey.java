/*
 * Value key of org id and book type id, built from either a balance log key or a cash flow log
 * key, so both kinds of log map to the same key and can share hash sets and maps. Only these two
 * ids are kept. equals and hashCode both use exactly this pair.
 */
package kd.fi.gl.voucher.util;

import java.util.Objects;

import kd.fi.gl.balcal.BalanceLogKey;
import kd.fi.gl.balcal.CashflowLogKey;

/**
 * 账簿键（组织、账簿类型）：记录需重算余额/现金流量的账簿
 */
public class BookKey {

    private final long orgId;
    private final long bookTypeId;

    public BookKey(BalanceLogKey key) {
        this(key.getOrgId(), key.getBookTypeId());
    }

    public BookKey(CashflowLogKey key) {
        this(key.getOrgId(), key.getBookTypeId());
    }

    private BookKey(long orgId, long bookTypeId) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, bookTypeId);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only to another BookKey with the same org and book type; subclasses pass the
        // instanceof test as well.
        return obj instanceof BookKey && ((BookKey) obj).orgId == orgId && ((BookKey) obj).bookTypeId == bookTypeId;
    }

    @Override
    public String toString() {
        // For example, org 100 and book type 7 give "100_7".
        return orgId + "_" + bookTypeId;
    }
}
