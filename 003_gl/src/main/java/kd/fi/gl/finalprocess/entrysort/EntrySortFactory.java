/*
 * Maps an entry-sort code to a sorter: "3" gives debit-first ordering and "1" gives template
 * ordering.
 */
package kd.fi.gl.finalprocess.entrysort;

/**
 * 凭证分录行排序工厂
 */
public class EntrySortFactory {

    private EntrySortFactory() {
    }

    public static IVoucherEntrySort getEntrySort(String sortType) {
        // sortType : 1 模板顺序 2 借方出现顺序 3 借方优先
        if (VCHEntryOrder.FirstDebit.getValue().equals(sortType)) {
            return new FirstDebieOrderEntrySortImpl();
        }
        if (VCHEntryOrder.TemplateOrder.getValue().equals(sortType)) {
            return new TemplateOrderEntrySortImpl();
        }
        return null;
    }
}
