/*
 * Holds the operation codes that NoticeDecider.send matches, each stored as a plain string under
 * NoticeQueueParam's voucherOperation key. The cancel and delete codes lead to deleting both
 * notice kinds. The submit, anti-cancel and send_all codes lead to sending both kinds, and the
 * single-kind send codes and designate_cf send one kind.
 */
package kd.fi.gl.notice;

public class NoticeQueueOption {
    /**
     * 提交时
     */
    public static final String VOUCHER_SUBMIT = "voucher_submit";
    /**
     * 删除多种[ac,cf]通知单
     */
    public static final String DELETE_ALL = "delete_all";
    /**
     * 发送多种[ac,cf]通知单
     */
    public static final String SEND_ALL = "send_all";
    /**
     * 反作废时
     */
    public static final String VOUCHER_ANTI_CANCEL = "voucher_anti_cancel";
    /**
     * 作废时
     */
    public static final String VOUCHER_CANCEL = "voucher_cancel";
    /**
     * 删除时的通知单
     */
    public static final String VOUCHER_DELETE = "voucher_delete";
    /**
     * 指定现金流量时
     */
    public static final String DESIGNATE_CF = "designate_cf";
    /**
     * 发送ac通知单
     */
    public static final String SEND_ACNOTICE = "send_acnotice";
    /**
     * 发送cf通知单
     */
    public static final String SEND_CFNOTICE = "send_cfnotice";
}
