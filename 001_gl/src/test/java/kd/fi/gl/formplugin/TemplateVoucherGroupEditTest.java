/*
 * Opens a template voucher group form under a tree list view whose page cache holds org 1, with
 * the group's parent set to group 5 before opening. It checks that the long number is built from
 * the parent's long number. It also checks that saving stores the list's org, and that the save
 * pushes an org filter into the list tree and refreshes it exactly once.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.list.TreeListView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;

/** Job 12: a template voucher group opened from the template tree list takes the list's org, saves, and re-filters the tree. */
class TemplateVoucherGroupEditTest {
    @Test
    void groupSavesUnderTheListOrg() {
        DataStore.reset();
        Rows.refs("gl_templatevouchergroup", "org", "bos_org", "parent", "gl_templatevouchergroup");
        Rows.save("bos_org", "id", 1L);
        Rows.save("gl_templatevouchergroup", "id", 5L, "longnumber", "01");
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_treelist");
        lp.setBillFormId("gl_templatevoucher");
        TreeListView list = new TreeListView(lp, new FormDataModel("gl_templatevoucher"));
        // The org is put into the parent view's page cache as the string "1", yet the saved group
        // is expected to carry the long 1.
        list.getPageCache().put("org", "1");
        FormHost<TemplateVoucherGroupEdit> h = FormHost.of(TemplateVoucherGroupEdit.class, "gl_templatevouchergroup");
        h.view().setParentView(list);
        h.model().getDataEntity().set("parent", Rows.ref("gl_templatevouchergroup", 5L));
        h.open();
        String number = (String) h.model().getValue("number");
        // The number is filled on open, so the expectation is read back from the model: parent
        // long number 01 followed by that number.
        assertEquals("01" + number, h.model().getValue("longnumber"));
        assertTrue(h.view().invokeOperation("save").isSuccess());
        DynamicObject saved = QueryServiceHelper.queryOne("gl_templatevouchergroup", "org, longnumber", new kd.bos.orm.query.QFilter("number", "=", number).toArray());
        assertEquals(1L, saved.getLong("org"));
        assertEquals("[org = 1]", ((TreeListModel) list.getTreeModel()).getTreeFilter().toString());
        assertEquals(1, list.getTreeRefreshCount());
    }
}
