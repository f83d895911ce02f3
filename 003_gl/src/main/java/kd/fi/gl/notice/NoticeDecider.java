/*
 * Routes a voucher operation to either deleting or sending the "gl_acnotice" and "gl_cfnotice"
 * notices for the vouchers named in a NoticeQueueParam. send reads the operation string and
 * voucher ids from the parameter, then picks a branch: cancel and delete operations remove both
 * notice kinds through NoticeUtils, submit and anti-cancel operations send both through
 * NoticeSendExecutor, and targeted operations send only one kind. An operation string that matches
 * no case, including the empty default from NoticeQueueParam, does nothing.
 */
package kd.fi.gl.notice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class NoticeDecider {

    public static void send(NoticeQueueParam param) {
        Set<Long> voucherIdSet = param.getVoucherIdSet();
        String voucherOperation = param.getVoucherOperation();
        // The set is turned into a list because the downstream calls take a List; element order is
        // whatever the set iterates.
        List<Long> voucherPks = new ArrayList<>(voucherIdSet);
        // Both NoticeQueueOption codes and raw VoucherAction keys are matched, so a param built
        // from either source routes the same way; for example, "voucher_cancel" and "cancel" both
        // reach deleteAll.
        switch (voucherOperation) {
            case NoticeQueueOption.DELETE_ALL :
            case NoticeQueueOption.VOUCHER_CANCEL :
            case NoticeQueueOption.VOUCHER_DELETE :
            case VoucherAction.CANCEL :
            case VoucherAction.DELETE :
                deleteAll(voucherPks);
                break;
            case NoticeQueueOption.SEND_ALL :
            case NoticeQueueOption.VOUCHER_ANTI_CANCEL :
            case NoticeQueueOption.VOUCHER_SUBMIT :
            case VoucherAction.ANTICANCEL :
            case VoucherAction.SUBMIT :
                sendAll(voucherPks);
                break;
            // The entity name itself also counts as an operation, so passing "gl_acnotice" sends
            // only that kind.
            case "gl_acnotice" :
            case NoticeQueueOption.SEND_ACNOTICE :
                sendAC(voucherPks);
                break;
            case NoticeQueueOption.SEND_CFNOTICE :
            case NoticeQueueOption.DESIGNATE_CF :
            case "gl_cfnotice" :
            // "designateCF" is a different string from DESIGNATE_CF ("designate_cf"), so both
            // spellings are listed.
            case "designateCF" :
                sendCF(voucherPks);
                break;
            default :
                break;
        }
    }

    private static void sendAC(List<Long> vouchers) {
        NoticeSendExecutor.getInstance().excute("gl_acnotice", vouchers);
    }

    private static void sendCF(List<Long> vouchers) {
        NoticeSendExecutor.getInstance().excute("gl_cfnotice", vouchers);
    }

    /**
     * excute waits for all of its batches before returning, so CF sending starts only after AC
     * sending has finished.
     */
    private static void sendAll(List<Long> vouchers) {
        sendAC(vouchers);
        sendCF(vouchers);
    }

    private static void deleteAC(List<Long> vouchers) {
        NoticeUtils.deleteNoticeByVoucherIds("gl_acnotice", vouchers);
    }

    private static void deleteCF(List<Long> vouchers) {
        NoticeUtils.deleteNoticeByVoucherIds("gl_cfnotice", vouchers);
    }

    /**
     * Both kinds are removed for the same voucher ids, AC first.
     */
    private static void deleteAll(List<Long> vouchers) {
        deleteAC(vouchers);
        deleteCF(vouchers);
    }
}
