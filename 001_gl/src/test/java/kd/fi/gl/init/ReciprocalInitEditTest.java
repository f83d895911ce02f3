/*
 * Opens ReciprocalInitEdit with a book found through AccSysUtil.getBookFromAccSys(1, 7) and
 * serialized into the book param, plus account, currency and date params, then checks how the new
 * record is filled. The account and book type come from the params, the business date comes out at
 * a whole minute, and the original amount is hidden and follows the local amount. Afterwards two
 * import rows go through initImportData, which gives an id only to the account whose accheck flag
 * is set.
 */
package kd.fi.gl.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.standin.FormHost;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.formplugin.Rows;
import kd.fi.gl.util.GLUtil;

/** Job 23: an opening reciprocal record is entered on the book passed in, and imported rows get their reciprocal account by number. */
class ReciprocalInitEditTest {
    @Test
    void openingRecordTakesTheBookAndImportFindsTheAccount() {
        Rows.reset();
        Rows.refs("gl_initacccurrent", "org", "bos_org", "booktype", "bd_accountbookstype", "account", "bd_accountview", "currency", "bd_currency");
        Rows.save("bos_org", "id", 1L, "number", "O1");
        Rows.save("bd_accountbookstype", "id", 7L, "number", "B1");
        Rows.save("bd_currency", "id", 5L, "number", "CNY");
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "accounttable", 3L, "basecurrency", 5L);
        // Account 50 has accheck true and account 60 has false; both are leaves in table 3, the
        // book's table.
        Rows.save("bd_accountview", "id", 50L, "masterid", 50L, "number", "1122", "accounttable", 3L, "isleaf", true, "accheck", true);
        Rows.save("bd_accountview", "id", 60L, "masterid", 60L, "number", "6001", "accounttable", 3L, "isleaf", true, "accheck", false);
        BillShowParameter sp = new BillShowParameter();
        sp.setFormId("gl_initacccurrent");
        sp.setCustomParam("book", GLUtil.toSerializedString(AccSysUtil.getBookFromAccSys(1L, 7L)));
        sp.setCustomParam("account", 50L);
        sp.setCustomParam("currency", 5L);
        sp.setCustomParam("date", new Date(1704100000000L));   // 2024-01-01 09:06 UTC
        // The assist group and account editors are registered as controls before the form opens.
        FormHost<ReciprocalInitEdit> h = FormHost.of(new ReciprocalInitEdit(), sp).control("assgrp", new FlexEdit())
                .control("account", new BasedataEdit());
        h.open();
        assertEquals(50L, ((DynamicObject) h.model().getValue("account")).getLong("id"));
        assertEquals(7L, ((DynamicObject) h.model().getValue("booktype")).getLong("id"));
        // A zero remainder by 60000 ms means the business date carries no seconds or milliseconds.
        assertEquals(0L, ((Date) h.model().getValue("bizdate")).getTime() % 60000L);
        assertFalse(h.view().isVisible("amountfor"));
        h.model().setValue("amountlocal", new BigDecimal("80"));
        // Entering 80 as the local amount sets the same 80 as the original amount.
        assertEquals(0, new BigDecimal("80").compareTo((BigDecimal) h.model().getValue("amountfor")));

        List<Map<String, Object>> rows = new ArrayList<>();
        for (String acct : Arrays.asList("1122", "6001")) {
            Map<String, Object> row = new HashMap<>();
            // account is a HashMap because the import puts the resolved id into it; org and
            // booktype are given only by number.
            row.put("account", new HashMap<>(java.util.Collections.singletonMap("number", acct)));
            row.put("org", java.util.Collections.singletonMap("number", "O1"));
            row.put("booktype", java.util.Collections.singletonMap("number", "B1"));
            rows.add(row);
        }
        h.plugin().initImportData(new InitImportDataEventArgs(h.view(), rows));
        assertEquals(50L, ((Map<?, ?>) rows.get(0).get("account")).get("id"));
        // 6001 is a leaf of the same table but has accheck false, so its row gets no id.
        assertEquals(null, ((Map<?, ?>) rows.get(1).get("account")).get("id"));
    }
}
