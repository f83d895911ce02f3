/*
 * Opening the account mapping form for org 1 and book type 7 should create one entry row for each
 * leaf supplementary cash-flow item, ordered by number, and limit the account choices to the
 * book's account table. Saving should then return "success" and close the form.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;

/** Job 15: account mapping for supplementary cash-flow items starts with a row per leaf supplementary item of the org and saves. */
class AddendumAccEditTest {
    @Test
    void rowPerSupplementaryItemThenSave() {
        DataStore.reset();
        Rows.refs("gl_accedit", "org", "bos_org", "booktype", "bd_accountbookstype", "entryentity.suppitem", "gl_cashflowitem");
        Rows.save("bos_org", "id", 1L);
        Rows.save("bd_accountbookstype", "id", 7L);
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "accounttable", 3L);
        // Only 31 and 32 are leaf items of type "3". 33 is not a leaf and 34 has type "0", so
        // neither gets a row. 32 is saved first to show that the rows are ordered by number rather
        // than by insertion.
        Rows.save("gl_cashflowitem", "id", 32L, "number", "S02", "type", "3", "isleaf", true, "isprefit", false);
        Rows.save("gl_cashflowitem", "id", 31L, "number", "S01", "type", "3", "isleaf", true, "isprefit", false);
        Rows.save("gl_cashflowitem", "id", 33L, "number", "S03", "type", "3", "isleaf", false, "isprefit", false);
        Rows.save("gl_cashflowitem", "id", 34L, "number", "M01", "type", "0", "isleaf", true, "isprefit", false);
        BillShowParameter sp = new BillShowParameter();
        sp.setFormId("gl_accedit");
        // Org and book type are passed as strings.
        sp.setCustomParam("org", "1");
        sp.setCustomParam("booktype", "7");
        MulBasedataEdit accounts = new MulBasedataEdit();
        FormHost<AddendumAccEdit> h = FormHost.of(new AddendumAccEdit(), sp).control("accounts", accounts).entry("entryentity", "suppitem", "accounts");
        h.open();
        // S01 (id 31) comes before S02 (id 32).
        assertEquals(2, h.model().getEntryRowCount("entryentity"));
        assertEquals(31L, ((DynamicObject) h.model().getValue("suppitem", 0)).getLong("id"));
        assertEquals(32L, ((DynamicObject) h.model().getValue("suppitem", 1)).getLong("id"));
        // The first account filter should begin with the account table of the org 1 / book type 7
        // book, which is 3.
        assertTrue(accounts.getQFilters().get(0).toString().startsWith("accounttable = 3"), accounts.getQFilters().toString());
        h.view().invokeOperation("save");
        // Save hands "success" back to the caller.
        assertEquals("success", h.view().getReturnData());
        assertTrue(h.view().isClosed());
    }
}
