/*
 * Opens the voucher number break-point list for org 1, book type 7 and a period passed as a JSON
 * custom parameter. One test clears the book type and expects the previous one back, with the
 * period kept. The other registers a code rule and seeds two book types, each with vouchers V0001
 * and V0003. It then confirms an adjustment for each book type in turn.
 */
package kd.fi.gl.formplugin.finalprocess.breakpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

class VchBreakPointListFaultTest {
    /** Clearing the book type puts the previous book type back, and leaves the period alone. */
    @Test
    void clearedBookTypeIsRestored() {
        Rows.reset();
        Rows.refs("gl_vouchernolist", "bookstype", "bd_accountbookstype", "period", "bd_period");
        Rows.save("bd_accountbookstype", "id", 7L);
        Rows.save("bd_period", "id", 202602L);
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "curperiod", 202602L);
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId("gl_vouchernolist");
        sp.setBillFormId("gl_voucher");
        // orgBookTypePeriodList is a JSON array with one checked entry: org 1, book type 7 and
        // period 202602.
        sp.setCustomParam("orgBookTypePeriodList", "[{\"orgId\":1,\"booktypeId\":7,\"periodId\":202602,\"checked\":true}]");
        FormHost<VchBreakPointList> h = FormHost.of(new VchBreakPointList(), sp).controls(BasedataEdit.class, "bookstype", "period");
        h.open();
        h.model().setValue("bookstype", null);
        assertEquals(7L, h.model().getDataEntity().getDynamicObject("bookstype").getPkValue());
        assertEquals(202602L, h.model().getDataEntity().getDynamicObject("period").getPkValue());
    }

    /** An auto adjustment of one book's period leaves the other book of the org, same period, free to adjust. */
    @Test
    void autoAdjustOfOneBookDoesNotBlockAnother() {
        Rows.reset();
        // Code rule bp9 for gl_voucher in org 1 combines a text entry V with a sequence entry of
        // length 4, the same shape as the seeded V0001 and V0003.
        CodeRuleInfo rule = new CodeRuleInfo();
        rule.setId("bp9");
        rule.setBizObjectId("gl_voucher");
        rule.setOrgId(1L);
        CodeRuleEntryInfo text = new CodeRuleEntryInfo();
        text.setAttributeType("1");
        text.setFormat("V");
        CodeRuleEntryInfo seq = new CodeRuleEntryInfo();
        seq.setAttributeType("5");
        seq.setLength(4);
        rule.setRuleEntry(Arrays.asList(text, seq));
        CodeRuleServiceImp.addCodeRule(rule);
        Rows.refs("gl_vouchernolist", "bookstype", "bd_accountbookstype", "period", "bd_period");
        Rows.save("bos_org", "id", 1L, "name", "O1");
        Rows.save("bd_period", "id", 202602L);
        for (long bt : new long[] {7L, 8L}) {
            Rows.save("bd_accountbookstype", "id", bt);
            Rows.save("gl_accountbook", "org", 1L, "bookstype", bt, "curperiod", 202602L);
            // Each book type gets the same two numbers in the same period, so V0002 is missing in
            // each.
            for (String no : new String[] {"V0001", "V0003"}) Rows.save("gl_voucher", "billno", no, "org", 1L, "booktype", bt, "period", 202602L, "billstatus", "B");
        }
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId("gl_vouchernolist");
        sp.setBillFormId("gl_voucher");
        sp.setCustomParam("orgBookTypePeriodList", "[{\"orgId\":1,\"booktypeId\":7,\"periodId\":202602,\"checked\":true}]");
        FormHost<VchBreakPointList> h = FormHost.of(new VchBreakPointList(), sp).controls(BasedataEdit.class, "bookstype", "period")
                .control("billlistap", new BillList());
        h.open();
        ((BillList) h.view().getControl("billlistap")).getCurrentListAllRowCollection().add(new ListSelectedRow(1L));
        h.itemClick("toolbarap", "btnconfirm");
        h.answer(MessageBoxResult.Yes);
        // Switches to book type 8 of the same org and period and confirms again. The fourth
        // message shown must be the success one, so book type 7's adjustment did not block it.
        h.model().setValue("bookstype", 8L);
        h.itemClick("toolbarap", "btnconfirm");
        h.answer(MessageBoxResult.Yes);
        assertEquals("success: 调整成功。", h.view().getShown().get(3));
    }
}
