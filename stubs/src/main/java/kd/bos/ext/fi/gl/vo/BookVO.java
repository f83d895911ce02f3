// Stand-in for the host platform: BookVO, written from its callers.
package kd.bos.ext.fi.gl.vo;

/** A business application's book: org, book type, whether initialization ended, current period. */
public class BookVO {
    private final long orgId;
    private final long bookTypeId;
    private final boolean endInit;
    private final long curPeriodId;

    public BookVO(long orgId, long bookTypeId, boolean endInit, long curPeriodId) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.endInit = endInit;
        this.curPeriodId = curPeriodId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public boolean isEndInit() {
        return endInit;
    }

    public long getCurPeriodId() {
        return curPeriodId;
    }
}
