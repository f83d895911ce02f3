package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.standin.FormHost;

/** Job 18: importing opening cash flows checks the row's references and the amount's precision. */
class InitCashflowEditTest {
    @Test
    void importRowIsCheckedAgainstTheBook() {
        Rows.reset();
        Rows.save("bos_org", "id", 1L, "number", "O1");
        Rows.save("bd_accountbookstype", "id", 7L, "number", "B1");
        Rows.save("bd_currency", "id", 5L, "amtprecision", 2);
        Rows.save("bd_accounttable", "id", 3L, "number", "T1");
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "basecurrency", 5L, "accounttable", 3L);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("gl_initcashflow");
        bill.set("org", 1L);
        bill.set("booktype", 7L);
        FormHost<InitCashflowEdit> h = FormHost.of(InitCashflowEdit.class, "gl_initcashflow").data(bill);
        h.open();

        h.plugin().beforeImportData(new BeforeImportDataEventArgs(h.view(), row("10.50")));
        KDBizException finer = assertThrows(KDBizException.class,
                () -> h.plugin().beforeImportData(new BeforeImportDataEventArgs(h.view(), row("10.505"))));
        assertEquals("金额精度超出本位币精度，请检查数据。", finer.getMessage());
        Map<String, Object> noItem = row("1");
        noItem.remove("cfitem");
        assertThrows(KDBizException.class, () -> h.plugin().beforeImportData(new BeforeImportDataEventArgs(h.view(), noItem)));
    }

    private static Map<String, Object> row(String yearAmount) {
        Map<String, Object> data = new HashMap<>();
        data.put("org", number("O1"));
        data.put("booktype", number("B1"));
        data.put("cfitem", number("CF01"));
        data.put("yearamount", yearAmount);
        return data;
    }

    private static Map<String, String> number(String number) {
        Map<String, String> m = new HashMap<>();
        m.put("number", number);
        return m;
    }
}
