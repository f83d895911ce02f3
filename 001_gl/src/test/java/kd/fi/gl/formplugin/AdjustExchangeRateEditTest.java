/*
 * The first test opens an exchange-rate adjustment scheme for org 1 and book type 7 while an
 * opened-period record for 2024001 exists and the current period is 2024003. It checks that open
 * caches the book type and hides adjusttype, and that createvoucher shows a bd_period list instead
 * of generating directly. The second test exports a scheme through the list plugin and checks that
 * each assist entry becomes "number:values;" text in assgrpsetup.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Image;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.UserAvatarEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.FormHost;

/** Job 41: an exchange-rate adjustment scheme opens and, while an earlier period is open, asks for the period before generating; the scheme list exports the assist setup as text. */
class AdjustExchangeRateEditTest {
    @Test
    void openSchemeAndGenerateAsksForOpenedPeriod() {
        Rows.reset();
        Rows.refs("gl_adjustexchangerate", "org", "bos_org", "bookstype", "bd_accountbookstype", "placcountid", "bd_accountview",
                "creator", "bos_user");
        Rows.save("bos_org", "id", 1L);
        Rows.save("bd_accountbookstype", "id", 7L);
        Rows.save("bos_user", "id", 9L);
        Rows.save("bd_accountview", "id", 60L, "accounttype", 0L);
        // The current period is 2024003.
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "accounttable", 3L, "curperiod", 2024003L);
        // This opened-period record is for 2024001, earlier than the current period.
        Rows.save("gl_openedperiod", "org", 1L, "booktype", 7L, "period", 2024001L);
        DynamicObject scheme = Rows.save("gl_adjustexchangerate", "org", Rows.ref("bos_org", 1L),
                "bookstype", Rows.ref("bd_accountbookstype", 7L), "placcountid", Rows.ref("bd_accountview", 60L), "creator", Rows.ref("bos_user", 9L),
                "billno", "AE01", "adjuststyle", "1", "adjusttype", "1", "bypl", false);

        BillShowParameter sp = new BillShowParameter();
        sp.setFormId("gl_adjustexchangerate");
        sp.setPkId(scheme.getPkValue());
        // Registers the controls and the accountentry entry that the edit plugin uses on open.
        FormHost<AdjustExchangeRateEdit> h = FormHost.of(new AdjustExchangeRateEdit(), sp)
                .controls(BasedataEdit.class, "org", "loccurrency", "placcountid", "lossaccount", "accountid", "vouchertypeid", "bookstype", "value")
                .control("assgrp", new FlexEdit()).control(KEY_AVATAR, new UserAvatarEdit()).control("heart", new Label())
                .control("thumbimg", new Image()).entry("accountentry", "accountid", "assgrpdesc", "assgrpentry");
        h.open();
        // The scheme's book type id, 7, is cached as text as oldBookId.
        assertEquals("7", h.view().getPageCache().get("oldBookId"));
        assertEquals(Boolean.FALSE, h.view().isVisible("adjusttype"));

        // Generation must not run yet. The first shown form should be the period list, and its
        // close callback id should be the one checked below.
        h.view().invokeOperation("createvoucher");
        ListShowParameter periods = (ListShowParameter) h.view().getShownForms().get(0);
        assertEquals("bd_period", periods.getBillFormId());
        assertEquals("openedperiod-closecallback-asyc", periods.getCloseCallBack().getActionId());
    }

    @Test
    void exportedSchemeCarriesItsAssistSetupAsText() {
        Rows.reset();
        Rows.save("bd_customer", "id", 601L, "number", "C01", "name", "客户一");
        // Valuetype "3" marks a text dimension whose values come from txtval.
        DynamicObject text = Rows.save("bd_asstacttype", "id", 81L, "number", "F3", "valuetype", "3");
        DynamicObject customer = Rows.save("bd_asstacttype", "id", 80L, "number", "F1", "valuetype", "1", "valuesource", "bd_customer");
        DynamicObject scheme = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("gl_adjustexchangerate");
        DynamicObject account = scheme.getDynamicObjectCollection("accountentry").addNew();
        DynamicObject byText = account.getDynamicObjectCollection("assgrpentry").addNew();
        byText.set("fieldname", text);
        // "a;b" is expected back as "a,b" in the export.
        byText.set("txtval", "a;b");
        DynamicObject byValue = account.getDynamicObjectCollection("assgrpentry").addNew();
        byValue.set("fieldname", customer);
        // The customer dimension refers to customer 601, which is exported by its number C01.
        byValue.getDynamicObjectCollection("value").addNew().set("fbasedataid", Rows.ref("bd_customer", 601L));
        FormHost<AdjustExchangeRateList> h = FormHost.of(AdjustExchangeRateList.class, "gl_adjustexchangerate");
        h.open();
        h.plugin().afterQueryOfExport(new AfterQueryOfExportEvent(h.view(), new DynamicObject[] {scheme}));
        // Each assist entry becomes "number:values;" plus a newline, in entry order: F3 with its
        // text values, then F1 with the customer number.
        assertEquals("F3:a,b;\nF1:C01;\n", account.getString("assgrpsetup"));
    }

    /**
     * The control key under which the avatar control is registered in the first test.
     */
    private static final String KEY_AVATAR = "useravatarfield";
}
