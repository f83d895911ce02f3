// Stand-in for the host platform: BookRegisterInfo, written from its callers.
package kd.bos.ext.fi.gl.closeperiod;

/** How an application registered its books: the book entity (none: books are orgs) and its org and book type fields. */
public class BookRegisterInfo {
    private final String bizApp;
    private final String bookEntityId;
    private final String orgFieldOnBookEntity;
    private final String bookTypeFieldOnBookEntity;

    public BookRegisterInfo(String bizApp, String bookEntityId, String orgFieldOnBookEntity,
            String bookTypeFieldOnBookEntity) {
        this.bizApp = bizApp;
        this.bookEntityId = bookEntityId;
        this.orgFieldOnBookEntity = orgFieldOnBookEntity;
        this.bookTypeFieldOnBookEntity = bookTypeFieldOnBookEntity;
    }

    public String getBizApp() {
        return bizApp;
    }

    public String getBookEntityId() {
        return bookEntityId;
    }

    public String getOrgFieldOnBookEntity() {
        return orgFieldOnBookEntity;
    }

    public String getBookTypeFieldOnBookEntity() {
        return bookTypeFieldOnBookEntity;
    }
}
