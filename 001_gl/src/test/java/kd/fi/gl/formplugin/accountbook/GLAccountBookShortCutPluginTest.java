/*
 * Opens the account-book list and fires a shortCuts custom event to reveal the recal button. It
 * then selects book 101, clicks the button, and reads the form that opens and the book ids passed
 * as a custom parameter.
 */
package kd.fi.gl.formplugin.accountbook;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.FormHost;

/** Job 21: shift+M on the account-book list shows the balance-recalculation button, which opens it for the chosen books. */
class GLAccountBookShortCutPluginTest {
    @Test
    void shortcutShowsRecalculationForSelectedBooks() {
        FormHost<GLAccountBookShortCutPlugin> h = FormHost.of(GLAccountBookShortCutPlugin.class, "gl_accountbook");
        h.open();
        assertEquals(Boolean.FALSE, h.view().isVisible("recal"));
        // The event args carry the key "shortCuts" and the payload "[16,77]". The button is hidden
        // before the event fires.
        h.plugin().customEvent(new CustomEventArgs(h.view(), "", "shortCuts", "[16,77]"));
        assertEquals(Boolean.TRUE, h.view().isVisible("recal"));

        ((ListView) h.view()).getSelectedRows().add(new ListSelectedRow(101L));
        h.itemClick("recal", "recal");
        FormShowParameter shown = h.view().getShownForms().get(0);
        assertEquals("gl_balancerecalculate", shown.getFormId());
        // The bookid parameter is an Object array holding the selected row's primary key, 101.
        assertArrayEquals(new Object[] {101L}, (Object[]) shown.getCustomParam("bookid"));
    }
}
