/*
 * Shows the list twice from one shown parameter whose filter list is edited in place between the
 * two queries, and checks that the second query follows the edited filters.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.FormHost;

class AddendumAjustListFaultTest {
    /** A search without a supplementary-status filter lists every status again, whatever an earlier search chose. */
    @Test
    void statusFilterOfAnEarlierSearchDoesNotStick() {
        Rows.reset();
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "cashinitperiod", 202601L);
        for (String s : new String[] {"a", "c"}) {
            Rows.save("gl_voucher", "billno", "V" + s, "org", 1L, "booktype", 7L, "billstatus", "C", "suppstatus", s, "period", 202601L, "sourcetype", "0");
        }
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId("gl_addendumajust");
        sp.setBillFormId("gl_voucher");
        List<QFilter> filters = sp.getListFilterParameter().getQFilters();
        // The third filter, at index 2, selects supplementary status "c".
        filters.addAll(Arrays.asList(new QFilter("org.id", "=", 1L), new QFilter("booktype.id", "=", 7L), new QFilter("suppstatus", "=", "c")));
        FormHost<AddendumAjustList> h = FormHost.of(new AddendumAjustList(), sp);
        h.open();
        assertEquals("[Vc]", billnos(h));
        // Removing only the status filter from the same list must bring back Va.
        filters.remove(2);
        assertEquals("[Va, Vc]", billnos(h));
    }

    private static String billnos(FormHost<AddendumAjustList> h) {
        // Sorting by bill number makes the result independent of list order.
        return h.listData("id, billno", 0, 50).stream().map(r -> r.getString("billno")).sorted().collect(Collectors.toList()).toString();
    }
}
