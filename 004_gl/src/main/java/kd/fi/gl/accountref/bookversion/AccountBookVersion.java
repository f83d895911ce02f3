/*
 * Both enable and disable work on gl_book_version rows filtered by the book's org and book type
 * and save the changed rows one at a time. Each then reloads the gl_accountbook by id, saves it,
 * and clears the cached book versions for the org and book type. GLUtil.getEndDate() as
 * disabledate marks a version still in force, and the version enabled before a switch is found
 * again by a disabledate equal to the switch date. enable needs a period of the book's period type
 * for the date and throws without one. disable does nothing when no version matches the date and
 * both table ids.
 */
package kd.fi.gl.accountref.bookversion;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.util.GLUtil;

/**
 * 账簿版本: switching one book from the old to the new account table of a reference on a date. Enabling
 * closes the book's version in force, records the new one (gl_book_version, in force from the date's
 * period until the open end date) and points the book at the new table and the new year profit account;
 * disabling removes the version enabled on that date, reopens the one before and restores the book.
 */
public class AccountBookVersion {
    private static final String ENTITY = "gl_book_version";

    /**
     * All three are set once by the constructor; enable and disable are expected to receive the
     * same date and reference for one switch.
     */
    private final AccountBookInfo bookInfo;
    private final Date date;
    private final AccountTableRef accountTableRef;

    public AccountBookVersion(AccountBookInfo bookInfo, Date date, AccountTableRef accountTableRef) {
        this.bookInfo = bookInfo;
        this.date = date;
        this.accountTableRef = accountTableRef;
    }

    public void enable() {
        // The period is looked up first, so a missing period throws before any row is changed.
        DynamicObject period = getPeriod();
        DynamicObject book = loadBook();
        // Every version still in force is closed on the date and in its period.
        for (DynamicObject open : BusinessDataServiceHelper.load(ENTITY, "id,disabledate,disableperiod",
                bookFilter(new QFilter("disabledate", "=", GLUtil.getEndDate())))) {
            open.set("disabledate", date);
            open.set("disableperiod", period.getLong("id"));
            SaveServiceHelper.save(new DynamicObject[] { open });
        }
        DynamicObject version = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        version.set("org", bookInfo.getOrgId());
        version.set("booktype", bookInfo.getBookTypeId());
        version.set("oldaccttab", accountTableRef.getOldAccountTableId());
        version.set("accounttable", accountTableRef.getNewAccountTableId());
        version.set("enabledate", date);
        version.set("enableperiod", period.getLong("id"));
        // The new version gets the same open-end marker and a disableperiod of 0, so the next
        // enable finds and closes it.
        version.set("disabledate", GLUtil.getEndDate());
        version.set("disableperiod", 0L);
        // The book's current year profit account is kept on the version so that disable can
        // restore it; 0 means the book has none.
        long oldYearAcct = book.getLong("yearprofitacct_id");
        version.set("oldyearacct", oldYearAcct);
        SaveServiceHelper.save(new DynamicObject[] { version });

        book.set("accounttable", accountTableRef.getNewAccountTableId());
        // The account is mapped through the reference; if it is 0 or has no mapping, the book
        // keeps its current account. For example, if old 100 maps to 200, the book gets 200.
        Long newYearAcct = oldYearAcct == 0L ? null : accountTableRef.getNewAccountId(oldYearAcct);
        if (newYearAcct != null) {
            book.set("yearprofitacct", newYearAcct);
        }
        SaveServiceHelper.save(new DynamicObject[] { book });
        // The cache is cleared only after both saves, so later readers load the new versions.
        AccSysUtil.clearAccountBookVersionsFromCache(bookInfo.getOrgId(), bookInfo.getBookTypeId());
    }

    public void disable() {
        // Matches the version enabled on this date from the reference's old table to its new one.
        DynamicObject[] versions = BusinessDataServiceHelper.load(ENTITY, "id,oldaccttab,oldyearacct", bookFilter(
                new QFilter("enabledate", "=", date), new QFilter("oldaccttab", "=", accountTableRef.getOldAccountTableId()),
                new QFilter("accounttable", "=", accountTableRef.getNewAccountTableId())));
        // With nothing to undo, the book and the other versions stay untouched.
        if (versions.length == 0) {
            return;
        }
        // Only the first match is deleted.
        DeleteServiceHelper.delete(ENTITY, new QFilter[] { new QFilter("id", "=", versions[0].getPkValue()) });
        // Versions closed on this date are reopened with the open end date and disableperiod 0.
        for (DynamicObject before : BusinessDataServiceHelper.load(ENTITY, "id,disabledate,disableperiod",
                bookFilter(new QFilter("disabledate", "=", date)))) {
            before.set("disabledate", GLUtil.getEndDate());
            before.set("disableperiod", 0L);
            SaveServiceHelper.save(new DynamicObject[] { before });
        }
        DynamicObject book = loadBook();
        book.set("accounttable", accountTableRef.getOldAccountTableId());
        // Restores the year profit account kept at enable; 0 leaves the book's current account.
        long oldYearAcct = versions[0].getLong("oldyearacct_id");
        if (oldYearAcct != 0L) {
            book.set("yearprofitacct", oldYearAcct);
        }
        SaveServiceHelper.save(new DynamicObject[] { book });
        AccSysUtil.clearAccountBookVersionsFromCache(bookInfo.getOrgId(), bookInfo.getBookTypeId());
    }

    /**
     * Puts the org and book-type filters first and appends the rest: one extra filter gives an
     * array of 3.
     */
    private QFilter[] bookFilter(QFilter... more) {
        QFilter[] filters = new QFilter[more.length + 2];
        filters[0] = new QFilter("org", "=", bookInfo.getOrgId());
        filters[1] = new QFilter("booktype", "=", bookInfo.getBookTypeId());
        System.arraycopy(more, 0, filters, 2, more.length);
        return filters;
    }

    private DynamicObject loadBook() {
        return BusinessDataServiceHelper.loadSingle(bookInfo.getId(), "gl_accountbook");
    }

    private DynamicObject getPeriod() {
        // Maps the date to a period of the book's period type; a null result throws a GLException.
        DynamicObject period = GLUtil.getPeriodByDate(date, bookInfo.getPeriodTypeId());
        if (period == null) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("启用日期对应的期间不存在", "GLAccountRefUtil_1", "fi-gl-common"));
        }
        return period;
    }
}
