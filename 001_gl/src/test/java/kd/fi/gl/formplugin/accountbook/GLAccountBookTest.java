/*
 * Saves a new account book twice against a seeded book of org 1 with book type 7 and number ZB01.
 * The first save uses the same org and type and expects a confirm that names the org. The second
 * uses org 2 with the taken number and expects a uniqueness error.
 */
package kd.fi.gl.formplugin.accountbook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.BasedataEdit;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

/** Job 21: a new account book may not repeat a book type an org already has, nor an existing number. */
class GLAccountBookTest {
    @Test
    void newBookRefusesATakenBookTypeOrNumber() {
        Rows.reset();
        Rows.save("bos_org", "id", 1L, "name", new LocaleString("总部"));
        Rows.save("bos_org", "id", 2L, "name", new LocaleString("分部"));
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "number", "ZB01");
        // Before open, the host is given basedata, multi-basedata and account edit controls for
        // the form's fields.
        FormHost<GLAccountBook> h = FormHost.of(GLAccountBook.class, "gl_accountbook")
                .controls(BasedataEdit.class, "multiplechoiceorg", "accountingsys", "startperiod", "curperiod", "cashinitperiod",
                        "accounttable", "bookstype", "basecurrency", "exratetable", "periodtype", "org", "defaultvouchertype", "b_app", "o_app")
                .controls(kd.bos.form.field.MulBasedataEdit.class, "b_relatebookshow", "b_relatebook", "o_relateorg")
                .control("yearprofitacct", new kd.bos.ext.fi.metadata.edit.AccountEdit());
        h.open();
        h.model().setValue("bookstype", 7L);
        // Orgs are chosen through the multiplechoiceorg collection, where each row points
        // fbasedataid at a bos_org row. Picking org 1 with type 7 repeats the seeded book.
        h.model().getDataEntity().getDynamicObjectCollection("multiplechoiceorg").addNew().set("fbasedataid", Rows.ref("bos_org", 1L));
        h.view().invokeOperation("save");
        assertEquals("confirm: 核算组织 ：总部 已创建过相同账簿类型的账簿，请重新选择。", h.view().getShown().get(0));

        DynamicObject org = h.model().getDataEntity().getDynamicObjectCollection("multiplechoiceorg").get(0);
        org.set("fbasedataid", Rows.ref("bos_org", 2L));
        h.model().setValue("number", "ZB01");
        h.view().invokeOperation("save");
        assertEquals("error: “编码”已存在。", h.view().getShown().get(1));
    }
}
