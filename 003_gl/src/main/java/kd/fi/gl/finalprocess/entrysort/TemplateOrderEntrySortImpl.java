/*
 * Reorders a voucher's entries by ascending template sequence, then renumbers seq 1, 2, 3 in the
 * new order.
 */
package kd.fi.gl.finalprocess.entrysort;

import kd.fi.gl.common.VoucherEntryCollection;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;

/**
 * 凭证分录行排序
 * 模板顺序
 */
public class TemplateOrderEntrySortImpl implements IVoucherEntrySort {
    @Override
    public void SortVchEntryRows(VoucherInfo voucherInfo) {
        VoucherEntryCollection entries = voucherInfo.getEntries();
        // Equal templateSeq values compare as 0 and keep whatever relative order the collection's
        // sort gives them. Example: templateSeq 3, 1, 2 ends as 1, 2, 3, then seq is set to 1, 2,
        // 3.
        entries.sort((x, y) -> {
            if (x.getTemplateSeq() > y.getTemplateSeq()) {
                return 1;
            } else if (x.getTemplateSeq() < y.getTemplateSeq()) {
                return -1;
            }
            return 0;
        });
        // 按模板顺序 重新设置序号
        int i = 1;
        for (VoucherEntryInfo voucherEntryInfo : entries) {
            voucherEntryInfo.setSeq(i++);
        }
    }
}
