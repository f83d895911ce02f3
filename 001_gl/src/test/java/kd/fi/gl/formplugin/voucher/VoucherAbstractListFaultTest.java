/*
 * Tests VoucherAbstractList's edit state: an org 1 summary is selected, loaded through editbtn,
 * changed and saved, and then new text is saved. The store must end with both summaries, so the
 * second save adds a row.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.BillList;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

class VoucherAbstractListFaultTest {
    /** After an edited summary is saved, the next text typed is saved as a new summary, not over the edited one. */
    @Test
    void textAfterASavedEditIsANewSummary() {
        Rows.reset();
        Rows.refs("gl_voucherabstract", "org", "bos_org");
        Rows.save("bos_org", "id", 1L);
        Object id = Rows.save("gl_voucherabstract", "abstract", "pay rent", "org", Rows.ref("bos_org", 1L)).getPkValue();
        FormHost<VoucherAbstractList> h = FormHost.of(VoucherAbstractList.class, "gl_voucherabstract");
        BillList list = new BillList();
        // billlistap gets a BillList the test can select rows in, and orgid scopes the list to org
        // 1.
        h.control("billlistap", list).parameter().setCustomParam("orgid", 1L);
        h.open();
        list.getSelectedRows().add(new ListSelectedRow(id));
        h.itemClick("listtools", "editbtn");
        h.model().setValue("textarea", "pay office rent");
        h.click("savebtn");
        h.model().setValue("textarea", "pay wages");
        // Had the plug-in kept the edited id after the first save, this save would overwrite it
        // and leave only [pay wages].
        h.click("savebtn");
        // DataStore.all reads every stored row in save order, independent of the list's own
        // filter.
        assertEquals("[pay office rent, pay wages]",
                DataStore.all("gl_voucherabstract").stream().map(r -> r.getString("abstract")).collect(Collectors.toList()).toString());
    }
}
