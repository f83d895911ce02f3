/*
 * Contract for reordering the entries of a VoucherInfo; EntrySortFactory returns one of its two
 * implementations.
 */
package kd.fi.gl.finalprocess.entrysort;

import kd.fi.gl.common.VoucherInfo;

/**
 * 凭证分录行排序
 */
public interface IVoucherEntrySort {
    public void SortVchEntryRows(VoucherInfo voucherInfo);
}
