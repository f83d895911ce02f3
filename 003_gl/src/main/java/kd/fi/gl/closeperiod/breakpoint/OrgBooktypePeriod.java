package kd.fi.gl.closeperiod.breakpoint;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 断号检查的组织、账簿类型与期间: one org with the period to check per books type. A given period applies to
 * the given books type; with period 0 each book of the org (of the given books type, or all books for
 * books type 0) takes its current period. Kept as JSON in the page cache of the break point list.
 */
public class OrgBooktypePeriod implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long orgId;
    private Long booktypeId;
    private Long periodId;
    private boolean checked;
    private String bookName;
    /** books type id -> period id */
    private Map<Long, Long> bookTypePeriod = new HashMap<>(4);

    public OrgBooktypePeriod() {
    }

    public OrgBooktypePeriod(Long orgId, Long booktypeId, Long periodId) {
        this.orgId = orgId;
        this.booktypeId = booktypeId;
        this.periodId = periodId;
        if (periodId != null && periodId != 0L) {
            bookTypePeriod.put(booktypeId, periodId);
            return;
        }
        QFilter filter = new QFilter("org", "=", orgId);
        if (booktypeId != null && booktypeId != 0L) {
            filter = filter.and(new QFilter("bookstype", "=", booktypeId));
        }
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "bookstype,curperiod", new QFilter[] { filter })) {
            if (book.getLong("curperiod") != 0L) {
                bookTypePeriod.put(book.getLong("bookstype"), book.getLong("curperiod"));
            }
        }
    }

    /** The period to check for the books type, or null when the org keeps no such book. */
    public Long getPeriodId(Long booktypeId) {
        return bookTypePeriod.get(booktypeId);
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBooktypeId() {
        return booktypeId;
    }

    public void setBooktypeId(Long booktypeId) {
        this.booktypeId = booktypeId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public Map<Long, Long> getBookTypePeriod() {
        return bookTypePeriod;
    }

    public void setBookTypePeriod(Map<Long, Long> bookTypePeriod) {
        this.bookTypePeriod = bookTypePeriod;
    }
}
