/*
 * Tests the percent formula form of an auto-transfer scheme. A currency, an account and an account
 * book are stored, and the form opens for org 1 and book type 7. One formula row is filled and
 * saved twice. The first save lacks a closing bracket and must show a parse error; the second must
 * return the formula's description under data-desc and close the form.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.field.BasedataEdit;
import kd.bos.standin.FormHost;

/** Job 39: an auto-transfer percent formula is checked and its description returned to the scheme on save. */
class AutoTransPercentPluginTest {
    @Test
    void formulaDescriptionReturnedOnSave() {
        Rows.reset();
        // Maps each reference field to the entity it points at, given in pairs; entry fields are
        // written as entry.field.
        Rows.refs("gl_autotrans_percent", "org", "bos_org", "accountbook", "gl_accountbook", "period", "bd_period",
                "entryentity.account", "bd_accountview", "entryentity.currency", "bd_currency");
        Rows.save("bd_currency", "id", 5L, "name", "人民币");
        Rows.save("bd_accountview", "id", 50L, "number", "6001", "name", "主营业务收入");
        // Links org 1 and book type 7, the params set below, to base currency 5, which picking the
        // account copies into the row.
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "basecurrency", 5L, "accounttable", 3L, "curperiod", 2024001L);
        FormHost<AutoTransPercentPlugin> h = FormHost.of(AutoTransPercentPlugin.class, "gl_autotrans_percent")
                .controls(BasedataEdit.class, "account", "currency")
                .entry("entryentity", "leftbracket", "account", "currency", "assgrp", "value", "rightbracket", "sign", "defval");
        h.parameter().setCustomParam("param-org", "1");
        h.parameter().setCustomParam("param-book", "7");
        h.open();
        h.model().createNewEntryRow("entryentity");
        h.model().setValue("leftbracket", "(", 0);
        h.model().setValue("account", 50L, 0);
        assertEquals(5L, h.model().getEntryEntity("entryentity").get(0).getLong("currency.id"));
        h.model().setValue("value", "1", 0);

        h.view().invokeOperation("save");   // "(" never closed
        assertTrue(h.view().getShown().get(0).startsWith("error: 公式解析错误：左括号与右括号不匹配"), h.view().getShown().toString());
        h.model().setValue("rightbracket", ")", 0);
        h.view().invokeOperation("save");
        Map<?, ?> back = (Map<?, ?>) h.view().getReturnData();
        assertEquals("(6001 主营业务收入[人民币].期末余额)", back.get("data-desc"));
        assertTrue(h.view().isClosed());
    }
}
