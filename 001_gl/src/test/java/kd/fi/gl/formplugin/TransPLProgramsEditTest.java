/*
 * Opens a new P&L transfer scheme for org 1, which holds one business-unit book of type 7 storing
 * default voucher type 8 and year-profit account 4103. It checks that the form fills org, book,
 * voucher type and year-profit account from that book. Because the org has only one book, the book
 * field is expected to be hidden.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.standin.DataStore;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.standin.FormHost;

/** Job 40: a new P&L transfer scheme takes the org's book, its voucher type and the book's year-profit account. */
class TransPLProgramsEditTest {
    @Test
    void newSchemeTakesTheBooksDefaults() {
        Rows.reset();
        Rows.refs("gl_transplprogram", "org", "bos_org", "book", "bd_accountbookstype", "vouchertypeid", "gl_vouchertype",
                "yearprofitacct", "bd_accountview");
        DataStore.newObject("gl_transplprogram").set("voucherdesc", new LocaleString("结转损益"));   // a multi-language field
        Rows.save("bos_org", "id", 1L);
        Rows.save("bd_accountbookstype", "id", 7L);
        Rows.save("gl_vouchertype", "id", 8L);
        Rows.save("bd_accountview", "id", 4103L, "number", "4103");
        // The book stores voucher type and account as plain ids, while the form's values are read
        // back as objects through getLong and getString.
        Rows.save("gl_accountbook", "org", 1L, "bookstype", Rows.ref("bd_accountbookstype", 7L), "isbizunit", true,
                "defaultvouchertype", 8L, "yearprofitacct", 4103L);
        FormHost<TransPLProgramsEdit> h = FormHost.of(TransPLProgramsEdit.class, "gl_transplprogram").control("voucherdesc", new TextEdit())
                .controls(BasedataEdit.class, "org", "vouchertypeid", "yearprofitacct", "book", "transacct");
        h.open();
        assertEquals(1L, ((DynamicObject) h.model().getValue("org")).getLong("id"));
        assertEquals(7L, ((DynamicObject) h.model().getValue("book")).getLong("id"));
        assertEquals(8L, ((DynamicObject) h.model().getValue("vouchertypeid")).getLong("id"));
        assertEquals("4103", ((DynamicObject) h.model().getValue("yearprofitacct")).getString("number"));
        assertEquals(Boolean.FALSE, h.view().isVisible("book"));   // the org has one book
    }
}
