/*
 * Holds one accounting period: its id, period type id, number and begin and end dates. All fields
 * are final and are set only by the constructor. The dates are kept as the references passed in.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.util.Date;

public class VoucherImportPeriodInfo {

    private final long id;

    private final long periodTypeId;

    private final String number;

    private final Date beginDate;

    private final Date endDate;

    /**
     * VoucherImportInfo builds a placeholder with zero ids, an empty number and null dates when
     * the source has no period map.
     */
    protected VoucherImportPeriodInfo(long id, long periodTypeId, String number, Date beginDate, Date endDate) {
        this.id = id;
        this.periodTypeId = periodTypeId;
        this.number = number;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    protected long getId() {
        return id;
    }

    protected long getPeriodTypeId() {
        return periodTypeId;
    }

    protected String getNumber() {
        return number;
    }

    protected Date getBeginDate() {
        return beginDate;
    }

    protected Date getEndDate() {
        return endDate;
    }

}
