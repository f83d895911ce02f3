/*
 * Loads one gl_accountbook row by book id, by org and books type ids, or by org and books type
 * numbers, and keeps its columns as a serializable snapshot. Each public constructor builds a
 * QFilter and passes it to load. load runs query and throws a GLException when no row matches,
 * then hands the row to the package-private constructor, which reads each column by the name or
 * alias listed in FIELDS. Nothing here reloads the snapshot later. The current period is the only
 * value that can be changed afterwards, through setCurPeriodId.
 */
package kd.fi.gl.accsys;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;

/**
 * 账簿信息: a read-only snapshot of one gl_accountbook row (one org and books type of the accounting system).
 */
public class AccountBookInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    static final String ENTITY = "gl_accountbook";
    /**
     * The aliases orgnumber and booktypenumber are the names the row constructor reads for the org
     * and books type numbers, so a column or alias changed here must also be changed there.
     */
    static final String FIELDS = "id,number,org,org.number orgnumber,bookstype,bookstype.number booktypenumber,accountingsys,"
            + "accounttable,periodtype,startperiod,curperiod,cashinitperiod,basecurrency,exratetable,isbizunit,isendinit,"
            + "isendinitcashflow,isbudget,enable,localset,localsetdate";

    private long id;
    private String number;
    private long orgId;
    private String orgNum;
    private long bookTypeId;
    private String bookTypeNum;
    private long accountingsysId;
    private long accountTableId;
    private long periodTypeId;
    private long startPeriodId;
    private long curPeriodId;
    private long cashinitPeriodId;
    private long baseCurrencyId;
    private long exrateTableId;
    private boolean isbizunit;
    private boolean isendinit;
    private boolean isendinitcashflow;
    private boolean budget;
    private String enable;
    private boolean localSet;
    private Date localSetDate;

    public AccountBookInfo(long bookId) {
        this(load(new QFilter("id", "=", bookId)));
    }

    public AccountBookInfo(long orgId, long bookTypeId) {
        this(load(new QFilter("org", "=", orgId).and(new QFilter("bookstype", "=", bookTypeId))));
    }

    public AccountBookInfo(String orgNumber, String bookTypeNumber) {
        this(load(new QFilter("org.number", "=", orgNumber).and(new QFilter("bookstype.number", "=", bookTypeNumber))));
    }

    /**
     * Lets code in this package build a snapshot from a row it already fetched with query. That
     * row must carry every column named in FIELDS, because each one is read below.
     */
    AccountBookInfo(DynamicObject book) {
        this.id = book.getLong("id");
        this.number = book.getString("number");
        this.orgId = book.getLong("org");
        this.orgNum = book.getString("orgnumber");
        this.bookTypeId = book.getLong("bookstype");
        this.bookTypeNum = book.getString("booktypenumber");
        this.accountingsysId = book.getLong("accountingsys");
        this.accountTableId = book.getLong("accounttable");
        this.periodTypeId = book.getLong("periodtype");
        this.startPeriodId = book.getLong("startperiod");
        this.curPeriodId = book.getLong("curperiod");
        this.cashinitPeriodId = book.getLong("cashinitperiod");
        this.baseCurrencyId = book.getLong("basecurrency");
        this.exrateTableId = book.getLong("exratetable");
        this.isbizunit = book.getBoolean("isbizunit");
        this.isendinit = book.getBoolean("isendinit");
        this.isendinitcashflow = book.getBoolean("isendinitcashflow");
        this.budget = book.getBoolean("isbudget");
        this.enable = book.getString("enable");
        this.localSet = book.getBoolean("localset");
        this.localSetDate = book.getDate("localsetdate");
    }

    /**
     * Unlike load, this hands a missing book back as null, so the caller decides whether a missing
     * book is an error.
     */
    static DynamicObject query(QFilter filter) {
        return QueryServiceHelper.queryOne(ENTITY, FIELDS, new QFilter[] { filter });
    }

    private static DynamicObject load(QFilter filter) {
        DynamicObject book = query(filter);
        // Each public constructor goes through here, so no instance is built from a missing row.
        if (book == null) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("账簿不存在", "AccountBookInfo_0", "fi-gl-common"));
        }
        return book;
    }

    public long getId() { return id; }
    public String getNumber() { return number; }
    public long getOrgId() { return orgId; }
    public String getOrgNum() { return orgNum; }
    public long getBookTypeId() { return bookTypeId; }
    public String getBookTypeNum() { return bookTypeNum; }
    /**
     * The long field is boxed on return, so the result is never null even when the book has no
     * accounting system set.
     */
    public Long getAccountingsysId() { return accountingsysId; }
    public long getAccountTableId() { return accountTableId; }
    public long getPeriodTypeId() { return periodTypeId; }
    public long getStartPeriodId() { return startPeriodId; }
    public long getCurPeriodId() { return curPeriodId; }
    /**
     * Only this in-memory snapshot changes; the gl_accountbook row is not written here.
     */
    public void setCurPeriodId(long curPeriodId) { this.curPeriodId = curPeriodId; }

    /** The period an operation was opened in wins over the book's current period; 0 means none was given. */
    public long getCurPeriodId(long openedPeriodId) {
        // For example, an operation opened in period 5 gets 5 whatever curPeriodId holds, while
        // passing 0 falls back to the book's current period.
        return openedPeriodId != 0L ? openedPeriodId : curPeriodId;
    }

    public long getCashinitPeriodId() { return cashinitPeriodId; }
    public long getBaseCurrencyId() { return baseCurrencyId; }
    public long getExrateTableId() { return exrateTableId; }
    public boolean isIsbizunit() { return isbizunit; }
    public boolean isIsendinit() { return isendinit; }
    public boolean isIsendinitcashflow() { return isendinitcashflow; }
    public boolean isBudget() { return budget; }
    /** "1" enabled, "0" disabled. */
    public String getEnable() { return enable; }
    public boolean isLocalSet() { return localSet; }
    public Date getLocalSetDate() { return localSetDate; }

    @Override
    public String toString() {
        // Only the book id, org id and books type id are printed, which is enough to tell books
        // apart in logs.
        return "AccountBookInfo[" + id + ", org " + orgId + ", bookstype " + bookTypeId + "]";
    }
}
