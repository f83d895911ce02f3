/*
 * Extends AccountBook with the version entity and its enable and disable dates, periods and
 * old-table keys.
 */
package kd.fi.gl.constant;

/**
 * ENTITY hides AccountBook.ENTITY: BookVersion.ENTITY is "gl_book_version", while the other
 * inherited keys keep their values.
 */
public class BookVersion extends AccountBook {
    /** 账簿版本 */
    public static final String ENTITY = "gl_book_version";
    /** 启用日期 */
    public static final String ENABLE_DATE = "enabledate";
    public static final String ENABLE_PERIOD = "enableperiod";
    /** 失效日期 */
    public static final String DISABLE_DATE = "disabledate";
    public static final String DISABLE_PERIOD = "disableperiod";
    /** 原科目表 */
    public static final String OLD_ACCT_TAB = "oldaccttab";
    public static final String OLD_YEAR_ACCT = "oldyearacct";
}
