/*
 * Holds one account book as an immutable record: its own id plus the ids of its organization, book
 * type, period type, current period and base currency, and the base currency number.
 * VoucherImportContext builds one per enabled book and files it under organization id and then
 * book type id, so callers look books up by that pair.
 */
package kd.fi.gl.formplugin.voucher.ipt;

public class VoucherImportBookInfo {

    private final long id;
    private final long orgId;
    private final long bookTypeId;
    private final long periodTypeId;
    private final long curPeriodId;
    private final long baseCurrencyId;
    private final String baseCurrencyNumber;

    protected VoucherImportBookInfo(long id, long orgId, long bookTypeId
            , long periodTypeId, long curPeriodId, long baseCurrencyId, String baseCurrentyNumber) {
        this.id = id;
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.periodTypeId = periodTypeId;
        this.curPeriodId = curPeriodId;
        this.baseCurrencyId = baseCurrencyId;
        this.baseCurrencyNumber = baseCurrentyNumber;
    }

    protected long getId() {
        return id;
    }

    protected long getOrgId() {
        return orgId;
    }

    protected long getBookTypeId() {
        return bookTypeId;
    }

    protected long getPeriodTypeId() {
        return periodTypeId;
    }

    protected long getCurPeriodId() {
        return curPeriodId;
    }

    protected long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    protected String getBaseCurrencyNumber() {
        return baseCurrencyNumber;
    }
}
