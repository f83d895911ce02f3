/*
 * Covers three pages. The scan home page shows a tip when next runs without a template, then opens
 * gl_scanandocr with the template's org and book type. The scan-and-OCR page starts one scan on
 * open and turns a recognised invoice into a card with one voucher row for each template entry.
 * The invoice cloud page fails to open when the tax number has no enabled setup. Each test builds
 * its rows, declares the controls and entry columns, opens the form, and drives it through model
 * values, operations or events.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.OCR;
import kd.bos.form.control.events.OCREvent;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.CallLog;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;

/** Job 9: the scan home page opens the scan-and-OCR page on the chosen bookkeeping template's org and book type. */
class ScanHomePluginTest {
    @Test
    void templateOpensScanPage() {
        DataStore.reset();
        // Makes vouchertemplate a base-data field, so setting 20L loads template 20.
        Rows.refs("gl_scanhome", "vouchertemplate", "gl_templatevoucher");
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L);
        Rows.save("gl_templatevoucher", "id", 20L, "org", 1L, "bookstype", 7L);
        FormHost<ScanHomePlugin> h = FormHost.of(ScanHomePlugin.class, "gl_scanhome").control("vouchertemplate", new BasedataEdit());
        h.open();
        h.view().invokeOperation("next");
        assertEquals("[tip: 请选择记账模板。]", h.view().getShown().toString());
        h.model().setValue("vouchertemplate", 20L);
        h.view().invokeOperation("next");
        FormShowParameter p = h.view().getShownForms().get(0);
        assertEquals("gl_scanandocr", p.getFormId());
        // orgId and bookstype are copied from template 20 as Long values, 1 and 7.
        assertEquals(Long.valueOf(1L), p.getCustomParam("orgId"));
        assertEquals(Long.valueOf(7L), p.getCustomParam("bookstype"));
    }

    @Test
    void recognisedInvoiceBecomesACardWithTheTemplatesEntries() {
        Rows.reset();
        CallLog.clear();
        // The entry field voucherentity.account becomes base data as well, so that each template
        // entry can hold an account object.
        Rows.refs("gl_templatevoucher", "org", "bos_org", "bookstype", "bd_accountbookstype", "voucherentity.account", "bd_accountview");
        Rows.save("bos_org", "id", 1L, "name", "Org1");
        Rows.save("bd_accountbookstype", "id", 7L, "name", "main");
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "curperiod", 202601L, "basecurrency", 5L, "exratetable", 2L);
        // The template holds the loaded org and book type objects, not bare ids.
        DynamicObject t = Rows.save("gl_templatevoucher", "id", 20L, "org", Rows.ref("bos_org", 1L), "bookstype", Rows.ref("bd_accountbookstype", 7L));
        String[][] rows = {{"11", "1", "2"}, {"12", "-1", "0"}, {"13", "-1", "1"}};  // account, direction, amount kind (total, amount, tax)
        for (String[] r : rows) {
            Rows.save("bd_accountview", "id", Long.valueOf(r[0]), "number", r[0]);
            DynamicObject e = t.getDynamicObjectCollection("voucherentity").addNew();
            e.set("account", Rows.ref("bd_accountview", Long.valueOf(r[0])));
            e.set("entrydc", r[1]);
            // Each amount kind goes into debitlocalcomb for a debit row and into creditlocalcomb
            // for a credit row. For example, {"11","1","2"} puts "2" into debitlocalcomb of a
            // debit row for account 11.
            e.set("1".equals(r[1]) ? "debitlocalcomb" : "creditlocalcomb", r[2]);
        }
        SaveServiceHelper.save(new DynamicObject[] {t});
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("gl_scanandocr");
        sp.setCustomParam("templateId", 20L);
        sp.setCustomParam("orgId", 1L);
        sp.setCustomParam("bookstype", 7L);
        OCR ocr = new OCR();
        // The OCR control, both grids and their columns are declared before open, because the
        // plugin writes the card into entryentity and its voucher rows into subentryentity.
        FormHost<ScanAndOCRPlugin> h = FormHost.of(new ScanAndOCRPlugin(), sp).control("ocr", ocr).control("entryentity", new EntryGrid()).control("scannum", new Label())
                .entry("entryentity", "card_invoicenumber", "card_companysale", "card_amounttax", "card_invoicecode", "card_picurl", "description", "vouid")
                .entry("subentryentity", "vdescription", "account", "assgrp", "debitlocal", "creditlocal");
        h.open();
        // Opening the page starts exactly one scan, recorded once in CallLog.
        assertEquals(1, CallLog.calls().stream().filter(c -> c.startsWith("OCR.scanAndOCR")).count());
        Map<String, String> invoice = new HashMap<>();
        // The recognised total 113 is the 100 amount plus the 13 tax.
        String[][] fields = {{"价税合计", "113"}, {"金额", "100"}, {"税额", "13"}, {"发票号码", "N1"}, {"发票代码", "C1"}};
        for (String[] f : fields) invoice.put(f[0], f[1]);
        // The first OCR listener receives picture pic1 with these fields as if the scan had
        // returned them.
        ocr.getOCRListeners().get(0).processOCR(new OCREvent(ocr, "pic1", invoice));
        // The card shows the invoice number together with the total, which is prefixed with the
        // yuan sign.
        assertEquals("N1 ￥113", h.model().getValue("card_invoicenumber", 0) + " " + h.model().getValue("card_amounttax", 0));
        // One voucher row for each template entry: debit 113 for kind 2 (total), credit 100 for
        // kind 0 (amount) and credit 13 for kind 1 (tax). The rows balance at 113 = 100 + 13.
        assertEquals("[113|0, 0|100, 0|13]", h.model().getEntryEntity("subentryentity").stream()
                .map(r -> r.get("debitlocal") + "|" + r.get("creditlocal")).collect(Collectors.toList()).toString());
        h.itemClick("toolbarap", "save");  // no code rule for staged vouchers
        // Without a code rule for staged vouchers, saving shows only this tip.
        assertEquals("[tip: 没有设置凭证暂存状态的编码规则，请先维护编码规则。]", h.view().getShown().toString());
    }

    @Test
    void invoicePageNeedsTheTaxNumbersInvoiceCloudAccount() {
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("gl_invoicecloudpage");
        sp.setCustomParam("taxregnum", "T100");
        // Opening fails with a KDBizException whose message names the tax number T100.
        KDBizException e = assertThrows(KDBizException.class, () -> FormHost.of(new InvoiceCloudPagePlugin(), sp).control("htmlap", new Html()).open());
        assertEquals("企业税号【T100】的发票云配置不存在或未启用，请检查！", e.getMessage());
    }
}
