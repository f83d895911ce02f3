/*
 * Opens the account-risk setting form with a serialized risk-to-accounts map and account-book info
 * as custom parameters, checks the values loaded on open, and then saves. Saving should build the
 * text filter that the risk card uses, copy the book's account table, and close the form.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.standin.FormHost;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.GLUtil;

/** Job 50: a home-page account risk setting is edited and saved with the filter the risk card applies. */
class AccRiskSetEditTest {
    @Test
    void riskSettingSavesItsFilter() {
        Rows.reset();
        Rows.refs("gl_bill_accriskset", "curfor", "bd_currency", "curlocal", "bd_currency", "org", "bos_org");
        Rows.save("bd_currency", "id", 5L, "number", "CNY");
        Rows.save("bd_currency", "id", 6L, "number", "USD");
        // The book's base currency is 5 (CNY). The form is expected to show it as the local
        // currency.
        DynamicObject book = Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "basecurrency", 5L, "accounttable", 3L);
        DynamicObject set = Rows.save("gl_bill_accriskset", "curfor", Rows.ref("bd_currency", 6L), "field", "endlocal", "symbol", ">",
                "value", new BigDecimal("100.00"));
        Map<Long, Set<Long>> riskAccMap = new HashMap<>();
        // The setting's id maps to accounts 50 and 51.
        riskAccMap.put((Long) set.getPkValue(), new HashSet<>(Arrays.asList(50L, 51L)));

        FormHost<AccRiskSetEdit> h = FormHost.of(AccRiskSetEdit.class, "gl_bill_accriskset").control("accounts", new BasedataEdit());
        h.parameter().setCustomParam("riskAccMap", GLUtil.toSerializedString(riskAccMap));
        h.parameter().setCustomParam("accountbookinfo", GLUtil.toSerializedString(new AccountBookInfo(book.getLong("id"))));
        h.open();
        assertEquals(">", h.model().getValue("symbol"));
        // The local currency comes from the book's basecurrency, not from the saved setting.
        assertEquals(5L, ((DynamicObject) h.model().getValue("curlocal")).getLong("id"));

        h.view().invokeOperation("save");
        // The filter joins the field, the symbol and the value, then adds the foreign currency
        // number: endlocal, ">", 100.00 and USD (currency 6) give this exact string.
        assertEquals("endlocal > 100.00 AND currency.number = 'USD'", h.model().getValue("encodefilter"));
        assertEquals(3L, h.model().getDataEntity().getLong("accounttable"));
        assertTrue(h.view().isClosed());
    }
}
