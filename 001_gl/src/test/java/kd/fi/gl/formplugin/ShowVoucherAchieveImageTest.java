/*
 * Opens the archive image browser for stored voucher 900 with two archived files passed as a JSON
 * url list. It checks that the tree puts the voucher's bill number over the attachment a.jpg, and
 * that clicking that node writes a viewer address into the html control. Both controls are handed
 * to the host before opening, so the test reads back what the plugin wrote into them.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.FormHost;

/** Job 8: the archive image browser lists the voucher and its attachments and shows the clicked one. */
class ShowVoucherAchieveImageTest {
    @Test
    void treeOfVoucherAndAttachmentsShowsTheClickedImage() {
        Rows.reset();
        Rows.save("gl_voucher", "id", 900L, "billno", "0001");
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId("gl_showvoucherimage");
        sp.setBillFormId("gl_voucher");
        sp.setCustomParam("url", "[\"900.pdf@@u0\", \"a.jpg@@u1\"]");
        sp.setCustomParam("billtype", "gl_voucher");
        TreeView tree = new TreeView();
        Html html = new Html();
        FormHost<ShowVoucherAchieveImage> h = FormHost.of(new ShowVoucherAchieveImage(), sp).control("treeviewap", tree).control("htmlap", html);
        h.open();
        TreeNode voucher = tree.getNodes().get(0).getChildren().get(0);
        assertEquals("0001 a.jpg", voucher.getText() + " " + voucher.getChildren().get(0).getText());
        // The node id is the file name with index 0 appended, and the same string comes back as
        // filename in the html content.
        tree.treeNodeClick("a.jpg0");
        assertTrue(html.getConent().contains("&billtype=gl_voucher&filename=a.jpg0&billid=900"), html.getConent());
    }
}
