/*
 * Checks that VoucherList narrows each list query to the user's orgs again, so an org filter added
 * to the list's filters and then cleared does not keep applying. Voucher 0001 is in org 1, which
 * has a book, and 0003 is in org 2, which has none. Both queries must return just 0001.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

class VoucherListFaultTest {
    /** A refresh without an org condition narrows to the user's orgs again, though an earlier query had one. */
    @Test
    void orgConditionOfAnEarlierQueryDoesNotCarryOver() {
        Rows.reset();
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L);
        Rows.save("gl_voucher", "billno", "0001", "org", 1L, "booktype", 7L);
        Rows.save("gl_voucher", "billno", "0003", "org", 2L, "booktype", 7L);
        FormHost<VoucherList> h = FormHost.of(VoucherList.class, "gl_voucher");
        h.open();
        // The filter list belongs to the show parameter, so adding to it or clearing it changes
        // the next listData query.
        List<QFilter> filters = ((ListShowParameter) h.parameter()).getListFilterParameter().getQFilters();
        filters.add(new QFilter("org", "=", 1L));
        assertEquals("[0001]", numbers(h));
        filters.clear();
        assertEquals("[0001]", numbers(h));
    }

    private static String numbers(FormHost<VoucherList> h) {
        return h.listData("id, billno", 0, 50).stream().map(r -> r.getString("billno")).collect(Collectors.toList()).toString();
    }
}
