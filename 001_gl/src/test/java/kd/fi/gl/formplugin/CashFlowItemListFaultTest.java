/*
 * Checks that the voucher cash-flow list reads its status filter again on each query. The first
 * query runs with the to-designate status filter. The filter is then removed from the same live
 * filter list, without reopening the form. Voucher 0003, whose main and supplementary statuses are
 * both 0, must stay hidden in both queries.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.FormHost;

class CashFlowItemListFaultTest {
    /** After a search on a designation status, a search without one lists the undesignated vouchers again. */
    @Test
    void statusSearchDoesNotChangeTheDefaultExclusion() {
        Rows.reset();
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L);
        Object[][] vouchers = {{"0001", "1", "1"}, {"0003", "0", "0"}, {"0004", "3", "c"}};
        // All three vouchers share org 1, book type 7 and bill status C, so only their main and
        // supplementary statuses tell them apart.
        for (Object[] v : vouchers) Rows.save("gl_voucher", "billno", v[0], "org", 1L, "booktype", 7L, "billstatus", "C", "mainstatus", v[1], "suppstatus", v[2], "sourcetype", "0");
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId("gl_cashflowitemlist");
        sp.setBillFormId("gl_voucher");
        // This list is held by the show parameter, so clearing it later changes the next query
        // without reopening the form.
        List<QFilter> filters = sp.getListFilterParameter().getQFilters();
        filters.add(new QFilter("mainstatus", "=", "6"));  // the status filter: to designate
        FormHost<CashFlowItemList> h = FormHost.of(new CashFlowItemList(), sp);
        h.open();
        // 0001 is listed although its mainstatus is 1, not 6, so the plugin interprets the filter
        // value rather than matching it literally.
        assertEquals("[0001]", billnos(h));
        filters.clear();
        // With no status filter, 0001 and 0004 return and 0003 stays excluded.
        assertEquals("[0001, 0004]", billnos(h));
    }

    private static String billnos(FormHost<CashFlowItemList> h) {
        // Sorting makes the comparison independent of the order in which the list returns rows.
        return h.listData("id, billno", 0, 50).stream().map(r -> r.getString("billno")).sorted().collect(Collectors.toList()).toString();
    }
}
