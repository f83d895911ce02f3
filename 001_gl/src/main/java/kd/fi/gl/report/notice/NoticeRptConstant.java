/*
 * Collects the control, operation and field keys shared by the notice report forms. It also builds
 * per-list field names by putting a list key in front of a suffix.
 */
package kd.fi.gl.report.notice;

/**
 * 常量类
 */
public class NoticeRptConstant {

    /**
     * The private constructor blocks instantiation, so only the static members are used.
     */
    private NoticeRptConstant() {

    }

    /**
     * Keys of the two report list controls. They also prefix the total field names, so list keys
     * and field names must stay aligned.
     */
    protected static final String SEND = "send";
    protected static final String RECEIVE = "receive";
    protected static final String FLEXPANEL = "flexpanel";

    /**
     * Operation keys compared with getOperateKey in the forms. SELECT_ALL must end with "all" and
     * SELECT_NONE must not, because the forms choose select or deselect by that suffix.
     */
    protected static final String AUTOCHECK = "autocheck";
    protected static final String CANCELCHECK = "cancelcheck";
    protected static final String CHECKSTATUS = "checkstatus";
    protected static final String SELECT_ALL = "selectall";
    protected static final String SELECT_NONE = "selectnone";

    protected static final String OPORG = "oporg";
    protected static final String ORG = "org";
    protected static final String CHECKTYPE = "checktype";
    protected static final String CURRENCY_FIELD = "currencyfield";
    protected static final String START_DATE = "startdate";
    protected static final String END_DATE = "enddate";

    protected static final String TOTAL = "total";
    protected static final String ALLTOTAL = "alltotal";
    protected static final String VOUCHERID = "voucherid";
    protected static final String VOUCHERNO = "voucherno";
    protected static final String VOUCHERTYPE_NAME = "vouchertype.name";
    protected static final String ROWTYPE = "rowtype";
    protected static final String AMOUNT = "amount";
    protected static final String ROWTYPE_DATA = "1";

    /**
     * Concatenates without a separator, so send("total") gives "sendtotal".
     */
    protected static final String send(String field) {
        return SEND + field;
    }

    protected static final String receive(String field) {
        return RECEIVE + field;
    }

    /**
     * These call send and receive during static initialization. SEND and RECEIVE are compile-time
     * constants and are already set, so RECEIVE_ALL_TOTAL is "receivealltotal".
     */
    protected static final String RECEIVE_TOTAL = receive(TOTAL);
    protected static final String SEND_TOTAL = send(TOTAL);
    protected static final String RECEIVE_ALL_TOTAL = receive(ALLTOTAL);
    protected static final String SEND_ALL_TOTAL = send(ALLTOTAL);
}
