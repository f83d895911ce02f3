/*
 * Tests two auto-transfer scheme screens against the shared store. The first test saves a scheme
 * with two entry rows, opens it by pk on the edit form and checks the row descriptions. It then
 * expects voucher generation to open a period list. The second test saves schemes through
 * transScheme and lets merge report what merging them into one voucher shows.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.FormHost;

/** Job 39: auto-transfer scheme screens. */
class AutoTransScreensTest {
    @Test
    void storedSchemeShowsItsFormulasAndGenerationAsksForOpenedPeriod() {
        Rows.reset();
        Rows.refs("gl_autotrans", "org", "bos_org", "bookstype", "bd_accountbookstype", "creator", "bos_user");
        Rows.refs("gl_autotransexpression", "org", "bos_org");
        Rows.save("bos_org", "id", 1L);
        Rows.save("bd_accountbookstype", "id", 7L);
        Rows.save("bos_user", "id", 9L);
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "accounttable", 3L, "curperiod", 2024003L, "isbizunit", "1");
        Rows.save("gl_openedperiod", "org", 1L, "booktype", 7L, "period", 2024001L);
        // An expression stored for autorowid r1, so the first entry row, which has the same id,
        // shows its data description as set.
        Rows.save("gl_autotransexpression", "org", Rows.ref("bos_org", 1L), "autorowid", "r1", "exp", "x");
        DynamicObject scheme = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("gl_autotrans");
        scheme.set("org", Rows.ref("bos_org", 1L));
        scheme.set("bookstype", Rows.ref("bd_accountbookstype", 7L));
        scheme.set("creator", Rows.ref("bos_user", 9L));
        scheme.set("billno", "AT01");
        // Row r1 has percent type 1 and expression 12, row r2 type 0 and expression 13; the test
        // expects row r2 to show expression 0 on open.
        for (Object[] r : new Object[][] {{"r1", "1", 12L}, {"r2", "0", 13L}}) {
            DynamicObject row = scheme.getDynamicObjectCollection("autotransentry").addNew();
            // The collection's size right after addNew numbers the rows 1 and 2.
            row.set("seq", scheme.getDynamicObjectCollection("autotransentry").size());
            row.set("autorowid", r[0]);
            row.set("datasourcetype", "5");
            row.set("percenttype", r[1]);
            row.set("percentexp", r[2]);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {scheme});

        BillShowParameter sp = new BillShowParameter();
        sp.setFormId("gl_autotrans");
        sp.setPkId(scheme.getPkValue());
        FormHost<AutoTransEditPlugin> h = FormHost.of(new AutoTransEditPlugin(), sp)
                .controls(BasedataEdit.class, "org", "bookstype", "vouchertypeid", "accountid", "currencyid", "measureunitid")
                .control("heart", new Label()).control("imageap", new kd.bos.form.control.Image())
                .entry("autotransentry", "autorowid", "datasourcetype", "percenttype", "percentexp", "percentdesc", "dataexedesc", "assgrp");
        h.open();
        assertEquals("已设置", h.model().getValue("dataexedesc", 0));
        assertEquals("已设置", h.model().getValue("percentdesc", 0));
        assertEquals(0L, h.model().getValue("percentexp", 1));

        // With the book's current period 2024003 and opened period 2024001, the voucher generation
        // operation is expected to show a bd_period list as its first form.
        h.view().invokeOperation("glcreatevoucher");
        ListShowParameter periods = (ListShowParameter) h.view().getShownForms().get(0);
        assertEquals("bd_period", periods.getBillFormId());
    }

    @Test
    void mergingSchemesNeedsSameTransferTypeAndEnabledSchemes() {
        Rows.reset();
        Rows.refs("gl_autotrans", "org", "bos_org", "bookstype", "bd_accountbookstype", "vouchertypeid", "gl_vouchertype");
        Rows.save("bos_org", "id", 1L);
        Rows.save("bd_accountbookstype", "id", 7L);
        Rows.save("gl_vouchertype", "id", 4L);
        Object a = transScheme("AT01", "1", "C"), b = transScheme("AT02", "1", "C");
        // Two schemes of the same transfer type, both in status C, show nothing, printed as an
        // empty list.
        assertEquals("[]", merge(a, b).toString());
        assertEquals("[tip: 当前选择多个方案转账类型不一致，不能合并生成凭证，请重新选择。]", merge(a, transScheme("AT03", "2", "C")).toString());
        // A scheme of the same type but in status D is refused, and the message names its bill
        // number.
        assertEquals("[tip: AT04方案已经被禁用，合并生成凭证失败。]", merge(a, transScheme("AT04", "1", "D")).toString());
    }

    /**
     * Saves a scheme of org 1, book type 7 and voucher type 4 with the given transfer type and
     * status, and returns its pk for the list selection.
     */
    private static Object transScheme(String billno, String transferType, String billStatus) {
        return Rows.save("gl_autotrans", "org", Rows.ref("bos_org", 1L), "bookstype", Rows.ref("bd_accountbookstype", 7L),
                "vouchertypeid", Rows.ref("gl_vouchertype", 4L), "billno", billno, "transfertype", transferType,
                "voucherdatetype", "1", "billstatus", billStatus).getPkValue();
    }

    /** What the list shows on merging the schemes into one voucher. */
    private static java.util.List<String> merge(Object... ids) {
        // A new host is built on each call, so the selection and messages of one merge do not
        // carry into the next.
        FormHost<AutoTransCreateVoucherList> h = FormHost.of(AutoTransCreateVoucherList.class, "gl_autotrans");
        h.open();
        // Rows are selected by pk directly on the list view before the operation runs.
        for (Object id : ids) ((kd.bos.mvc.list.ListView) h.view()).getSelectedRows().add(new kd.bos.entity.datamodel.ListSelectedRow(id));
        h.view().invokeOperation("mergevoucher");
        return h.view().getShown();
    }
}
