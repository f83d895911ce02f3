/*
 * Tests VoucherAttachManagePlugin: voucher 900 is inserted on the fi route with an attachment
 * count of 1, one bos_attachment row is bound to it, and the form opens with JSON params naming
 * the voucher and panel key. The entry grid must list the existing file with its creator's name.
 * After one upload is added to the panel data and btnok is clicked, the form closes and the count
 * is 2.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

/** Job 8: the attachment manager lists a voucher's attachments, binds new uploads to it and raises its attachment count. */
class VoucherAttachManagePluginTest {
    @Test
    void bindsUploadsAndCountsThem() {
        DataStore.reset();
        // The fixed voucher id is deleted first so the insert does not clash on reruns.
        DB.execute(DBRoute.of("fi"), "delete from t_gl_voucher where fid = ?", new Object[] {900L});
        DB.execute(DBRoute.of("fi"), "insert into t_gl_voucher (fid, fattachments) values (?, ?)", new Object[] {900L, 1});
        Rows.save("bos_user", "id", 8L, "name", "张三");
        // FInterID "900" and FBillType gl_voucher tie the row to voucher 900, and creator 8
        // resolves to the user name checked in the grid.
        Rows.save("bos_attachment", "FInterID", "900", "FBillType", "gl_voucher", "fattachmentpanel", "attachmentpanel",
                "fattachmentname", "a.pdf", "fextname", "pdf", "fcreatetime", new Date(), "fcreatemen", 8L);
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("gl_manageattach");
        sp.setCustomParam("params", "{\"formId\":\"gl_voucher\",\"voucherId\":900,\"attachKey\":\"attachmentpanel\",\"org\":1,\"billNumber\":\"0001\"}");
        AttachmentPanel panel = new AttachmentPanel();
        FormHost<VoucherAttachManagePlugin> h = FormHost.of(new VoucherAttachManagePlugin(), sp).control("attachmentpanelap", panel)
                .entry("entryentity", "textfield", "filename", "fileformat", "uploaddate", "creator");
        h.open();
        assertEquals("a.pdf", h.model().getValue("filename", 0));
        assertEquals("张三", h.model().getValue("creator", 0));

        Map<String, Object> file = new HashMap<>();
        file.put("name", "b.png");
        file.put("url", "u1");
        // Putting a name and url map into the panel's attachment data is how the test makes a new
        // upload.
        panel.getAttachmentData().add(file);
        h.click("btnok");
        assertTrue(h.view().isClosed());
        // The query yields -1 when voucher 900 is missing, so a lost row fails distinctly from a
        // wrong count.
        assertEquals(2, (int) DB.query(DBRoute.of("fi"), "select fattachments from t_gl_voucher where fid = 900", rs -> rs.next() ? rs.getInt(1) : -1));
    }
}
