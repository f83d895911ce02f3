/*
 * Walks VoucherAbstractList through one flow on shared state: saving typed text, selecting and
 * editing it, returning the selection and deleting it. An org 2 summary is saved first, so each
 * list check also confirms the orgid filter.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.BillList;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

/** Job 1: the summary library lists the org's summaries, adds, edits, returns and deletes them. */
class VoucherAbstractListTest {
    @Test
    void addsEditsReturnsAndDeletesTheOrgsSummaries() {
        Rows.reset();
        Rows.refs("gl_voucherabstract", "org", "bos_org");
        Rows.save("bos_org", "id", 1L);
        // Rows.save returns the saved org, which serves as the reference value for this other-org
        // summary.
        Rows.save("gl_voucherabstract", "abstract", "other org", "org", Rows.save("bos_org", "id", 2L));
        FormHost<VoucherAbstractList> h = FormHost.of(VoucherAbstractList.class, "gl_voucherabstract");
        BillList list = new BillList();
        h.control("billlistap", list).parameter().setCustomParam("orgid", 1L);
        h.open();
        h.model().setValue("textarea", "pay rent");
        h.click("savebtn");
        assertEquals("[pay rent]", abstracts(h));

        // Index 1 is the summary just saved; index 0 is the org 2 summary saved first.
        Object id = DataStore.all("gl_voucherabstract").get(1).getPkValue();
        list.getSelectedRows().add(new ListSelectedRow(id));
        h.itemClick("listtools", "editbtn");
        assertEquals("pay rent", h.model().getValue("textarea"));
        h.model().setValue("textarea", "pay office rent");
        h.click("savebtn");  // overwrites the edited one
        assertEquals("[pay office rent]", abstracts(h));

        // The row selected for editing is still selected, so return hands back its id.
        h.click("return");
        assertEquals(id, h.view().getReturnData());
        assertTrue(h.view().isClosed());
        h.itemClick("listtools", "deletebtn");
        // The org 2 summary is still stored but filtered out, so the list is empty after the
        // delete.
        assertEquals("[]", abstracts(h));
    }

    /**
     * Lists summary texts in list order, for example [pay rent].
     */
    private static String abstracts(FormHost<VoucherAbstractList> h) {
        return h.listData("id, abstract", 0, 50).stream().map(r -> r.getString("abstract")).collect(Collectors.toList()).toString();
    }
}
