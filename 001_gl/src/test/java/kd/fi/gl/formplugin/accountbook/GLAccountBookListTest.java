/*
 * Seeds an enabled account book and a voucher with the same org, book type and period. It then
 * selects the book on the list, disables it and answers the confirmation.
 */
package kd.fi.gl.formplugin.accountbook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

/** Job 21: disabling an account book that still has unposted vouchers asks first, once. */
class GLAccountBookListTest {
    @Test
    void disablingABookInUseAsksOnce() {
        Rows.reset();
        DynamicObject book = Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "accounttable", 3L, "curperiod", 2024003L, "enable", "1");
        FormHost<GLAccountBookList> h = FormHost.of(GLAccountBookList.class, "gl_accountbook");
        h.open();
        Rows.save("gl_voucher", "org", 1L, "booktype", 7L, "period", 2024003L, "ispost", "1");
        ((ListView) h.view()).getSelectedRows().add(new ListSelectedRow(book.getPkValue()));
        h.view().invokeOperation("disable");
        assertEquals("confirm: 禁用账簿中存在未审核凭证。\t\n", h.view().getShown().get(0));
        // While the question is open, only the first disable has run. Answering Yes runs it a
        // second time. The single message stays the only one shown, so the confirmed run asks
        // nothing more.
        assertEquals(1, h.view().getOperations().size());
        h.answer(MessageBoxResult.Yes);
        assertEquals(2, h.view().getOperations().size());
        assertEquals(1, h.view().getShown().size());   // confirmed: no second question
    }
}
