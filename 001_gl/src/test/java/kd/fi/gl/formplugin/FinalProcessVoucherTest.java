/*
 * Drives three general-ledger form plugins through FormHost against rows seeded with Rows: the P&L
 * transfer scheme list, the voucher-generation progress dialog that the list opens, and the
 * assist-dimension picker. Each test starts with Rows.reset, so rows saved by other tests do not
 * leak in. It then opens the form, triggers an operation or a click, and checks the forms shown,
 * the model or the data the view returns. The static scheme helper declares the scheme's reference
 * fields before saving it, so the first two tests work on one stored scheme of org 1 and book type
 * 7.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.FormHost;

/** Jobs 40 and 43: generating vouchers from a P&L transfer scheme list, through the shared progress dialog; the shared assist-dimension dialog. */
class FinalProcessVoucherTest {
    @Test
    void schemeListStartsGenerationOrAsksForTheOpenedPeriod() {
        Rows.reset();
        // Org 1 has a book of type 7 whose current period is 2024003. No opened period is stored
        // yet, so the first run below is expected to open the progress dialog directly.
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "curperiod", 2024003L);
        DynamicObject scheme = scheme();
        FormHost<TransPLProgramsList> h = FormHost.of(TransPLProgramsList.class, "gl_transplprogram");
        h.open();
        ((ListView) h.view()).getSelectedRows().add(new ListSelectedRow(scheme.getPkValue()));
        h.view().invokeOperation("createvoucher");
        // Index 0 is the first form shown. Its custom params carry the source entity and the
        // selected ids, which are the same keys the progress dialog test sets by hand.
        FormShowParameter progress = h.view().getShownForms().get(0);
        assertEquals("gl_createvoucherprogress", progress.getFormId());
        assertEquals("gl_transplprogram", progress.getCustomParam("fp_entity"));
        assertArrayEquals(new Object[] {scheme.getPkValue()}, (Object[]) progress.getCustomParam("selectIds"));

        // an earlier period of the book is open again: the user must pick the period first
        Rows.save("gl_openedperiod", "org", 1L, "booktype", 7L, "period", 2024001L);
        ThreadCache.clear();   // a new request
        // A fresh host is opened so that index 0 of its shown forms is this run's form and not the
        // earlier progress dialog.
        FormHost<TransPLProgramsList> again = FormHost.of(TransPLProgramsList.class, "gl_transplprogram");
        again.open();
        ((ListView) again.view()).getSelectedRows().add(new ListSelectedRow(scheme.getPkValue()));
        again.view().invokeOperation("createvoucher");
        ListShowParameter periods = (ListShowParameter) again.view().getShownForms().get(0);
        assertEquals("bd_period", periods.getBillFormId());
        // Exactly one shown form proves that the progress dialog was not opened alongside the
        // period list.
        assertEquals(1, again.view().getShownForms().size());
    }

    @Test
    void progressDialogRunsGenerationAndReturnsItsResult() throws InterruptedException {
        Rows.reset();
        DynamicObject scheme = scheme();
        // The progress bar and the two labels are registered under their keys before open, so the
        // plugin can find them.
        FormHost<CreateVoucherProgressEdit> h = FormHost.of(CreateVoucherProgressEdit.class, "gl_createvoucherprogress")
                .control("progressbarap", new ProgressBar()).controls(Label.class, "progress", "taskstatus");
        // Here selectIds is a JSONArray, while the list in the first test passes an Object array.
        JSONArray ids = new JSONArray();
        ids.add(scheme.getPkValue());
        h.parameter().setCustomParam("selectIds", ids);
        h.parameter().setCustomParam("fp_entity", "gl_transplprogram");
        h.open();
        ProgressBar bar = h.view().getControl("progressbarap");
        // Each tick drives one progress-bar refresh and the sleep paces the polling. The loop ends
        // as soon as the view closes and gives up after 100 ticks, about 2 seconds.
        for (int i = 0; i < 100 && !h.view().isClosed(); i++) {
            bar.tick();
            Thread.sleep(20);
        }
        assertTrue(h.view().isClosed());
        // Once generation finishes the bar reads 100. The closed dialog returns a map whose
        // success flag is the string "true", not a Boolean.
        assertEquals(100, bar.getPercent());
        Map<?, ?> back = (Map<?, ?>) h.view().getReturnData();
        assertEquals("true", back.get("success"));
        assertEquals("生成凭证成功", back.get("message"));
    }

    @Test
    void assistDimensionDialogStartsWithTheAccountDimensionsAndReturnsThem() {
        Rows.reset();
        // Declares the reference fields of the dialog and of the account, as their metadata has
        // them, before any row of those entities is saved.
        Rows.refs("gl_finalprocess_assgrp", "org", "bos_org", "entryentity.fieldname", "bd_asstacttype");
        Rows.refs("bd_accountview", "checkitementry.asstactitem", "bd_asstacttype");
        Rows.save("bos_org", "id", 1L);
        Rows.refs("bd_asstacttype", "valuesource", "bos_objecttype");
        Rows.save("bos_objecttype", "id", "bd_customer");
        // Type 80 takes its values from the customer object type. Type 81 has valuetype 3, the
        // text-valued kind that the row count below expects to be left out.
        Rows.save("bd_asstacttype", "id", 80L, "flexfield", "f0001", "valuetype", "1", "name", "客户", "valuesource", Rows.ref("bos_objecttype", "bd_customer"));
        Rows.save("bd_asstacttype", "id", 81L, "flexfield", "f0002", "valuetype", "3", "name", "备注");
        DynamicObject account = Rows.save("bd_accountview", "id", 50L, "number", "1122");
        // Both dimensions are attached to account 50 as check items and the account is saved
        // again, so it now carries two dimensions.
        for (long type : new long[] {80L, 81L}) account.getDynamicObjectCollection("checkitementry").addNew().set("asstactitem", Rows.ref("bd_asstacttype", type));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {account});
        ((kd.bos.entity.property.EntryProp) kd.bos.entity.EntityMetadataCache.getDataEntityType("gl_finalprocess_assgrp").getProperty("entryentity")).getItemType()
                .addProperty(new kd.bos.entity.property.MulBasedataProp("value", null)); // a multi-select base data field, as its metadata has it
        FormHost<FinalProcessingAssgrpEdit> h = FormHost.of(FinalProcessingAssgrpEdit.class, "gl_finalprocess_assgrp")
                .controls(kd.bos.form.field.BasedataEdit.class, "fieldname", "value").entry("entryentity", "fieldname", "value");
        h.parameter().setCustomParam("orgId", 1L);
        h.parameter().setCustomParam("accountRowId", "row-1");
        h.parameter().setCustomParam("accountId", "50");
        // accountId is passed as the string "50", not a long. accountRowId is echoed back as
        // assgrprow.
        h.parameter().setCustomParam("donotquery", "true");
        h.open();
        assertEquals(1, h.model().getEntryRowCount("entryentity"));   // the text-valued dimension gets no row
        h.click("okbtn");
        Map<?, ?> back = (Map<?, ?>) h.view().getReturnData();
        // Only the customer row exists and no value was picked, so the expression is the dimension
        // name, a colon and a space with nothing after.
        assertEquals("客户: ", back.get("express"));
        assertEquals("row-1", back.get("assgrprow"));
    }

    /** A stored P&L transfer scheme of org 1, book type 7 (reference fields as its metadata has them). */
    static DynamicObject scheme() {
        // The referenced org and book type are saved before the scheme, so its reference fields
        // point at existing rows.
        Rows.refs("gl_transplprogram", "org", "bos_org", "book", "bd_accountbookstype");
        Rows.save("bos_org", "id", 1L);
        Rows.save("bd_accountbookstype", "id", 7L);
        return Rows.save("gl_transplprogram", "org", Rows.ref("bos_org", 1L), "book", Rows.ref("bd_accountbookstype", 7L), "billno", "PL01");
    }
}
