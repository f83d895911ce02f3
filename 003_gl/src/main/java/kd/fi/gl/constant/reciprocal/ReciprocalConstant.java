/*
 * Gathers string keys for reciprocal write-off: status keys a background task reports (finish and
 * success flags, written-off and total counts, task id, error text), the manual write-off mode,
 * and column keys for row data.
 */
package kd.fi.gl.constant.reciprocal;

public class ReciprocalConstant {

    //后台线程完成标识
    public static final String ISFINISH ="isFinish";
    public static final String  HASWRITEOFFCOUNT = "haswriteoffcount";
    public static final String ALLCOUNT = "allcount";
    //后台线程执行成功失败标识
    public static final String ISSUCCESS = "isSuccess";
    //后台线程的taskid
    public static final String TASKID ="taskId";
    //后台线程保存的错误信息
    public static final String ERRMSG = "errMsg";

    //冲销方式=手工勾销
    public static final String MANUALWRITEOFF = "manualWriteoff";
    /**
     * Column keys; bizDate is mixed case while the others are lowercase, so lookups must match the
     * exact spelling.
     */
    public static final String COLKEY_ID = "id";
    public static final String COLKEY_ORG = "orgname";
    public static final String COLKEY_BOOKTYPE = "booktype";
    public static final String COLKEY_ACCOUNT = "accountid";
    public static final String COLKEY_ASSGRP = "assgrp";
    /**
     * The assgrp value column uses the short key assval.
     */
    public static final String COLKEY_ASSGRPVALUE = "assval";
    public static final String COLKEY_AMOUNTBAL = "amountbal";
    public static final String COLKEY_AMOUNTBALFOR = "amountbalfor";
    public static final String COLKEY_BIZDATE = "bizDate";
    public static final String COLKEY_EXPIREDATE = "expiredate";
    public static final String COLKEY_ROWTYPE = "rowtype";
    public static final String COLKEY_CURRENCYFOR = "currencyfor";
    public static final String COLKEY_CURRENCYLOCAL = "currencylocal";
    public static final String COLKEY_VOUCHERID = "voucherid";
    public static final String COLKEY_DESCRIPTION = "description";
    public static final String COLKEY_BIZNUM = "biznum";


}
