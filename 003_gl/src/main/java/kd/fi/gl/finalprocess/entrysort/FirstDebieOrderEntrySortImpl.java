/*
 * Moves debit entries (dc "1") ahead of credit entries (dc "-1") among a voucher's entries, then
 * renumbers seq from 1 in the new order.
 */
package kd.fi.gl.finalprocess.entrysort;

import kd.fi.gl.common.VoucherEntryCollection;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;

/**
 * 凭证分录行排序
 * 借方优先 借在贷前
 */
public class FirstDebieOrderEntrySortImpl implements IVoucherEntrySort {
    @Override
    public void SortVchEntryRows(VoucherInfo voucherInfo) {
        VoucherEntryCollection entries = voucherInfo.getEntries();
        // Only a "1"/"-1" pair gives a nonzero result; two entries on the same side compare equal,
        // so their relative order depends on the collection's sort.
        entries.sort((x, y) -> {
            if ("1".equals(x.getEntryDC()) && "-1".equals(y.getEntryDC())) {
                return -1;
            } else if ("-1".equals(x.getEntryDC()) && "1".equals(y.getEntryDC())) {
                return 1;
            } else {
                return 0;
            }
        });
        // 借方优先 重新设置序号
        int i = 1;
        // Renumbering after the sort keeps seq matching position: first entry 1, second 2.
        for (VoucherEntryInfo voucherEntryInfo : entries) {
            voucherEntryInfo.setSeq(i++);
        }
    }
}
