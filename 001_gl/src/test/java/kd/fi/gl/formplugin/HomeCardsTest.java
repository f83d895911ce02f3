/*
 * Tests the GL home page and three of its cards against vouchers, balances and risk settings
 * seeded for org 1. The before-each method seeds two book types: type 7 with current period 11 and
 * type 8 with current period 12. A card reads its org and book type from a parent view built by
 * home, which is set with setParentView before the card is opened. The voucher helper saves
 * vouchers of org 1 and book 7 with the given status, check flag, posting flag, period, source
 * type and creator, and the card counts depend on these fields.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.FormHost;

/** Job 50: the GL home page picks the org's book and period; its cards count the book's vouchers of the current period. */
class HomeCardsTest {
    @BeforeEach
    void books() {
        // Saved rows are cleared first, so vouchers and balances from other tests do not enter the
        // counts.
        Rows.reset();
        Rows.save("bos_org", "id", 1L, "number", "O1", "name", "Org1");
        Rows.save("bd_accountbookstype", "id", 7L, "number", "B7", "name", "Main");
        Rows.save("bd_accountbookstype", "id", 8L, "number", "B8", "name", "Other");
        Rows.save("bd_period", "id", 11L, "number", "202401");
        Rows.save("bd_period", "id", 12L, "number", "202402");
        // These two account books link org 1 to both book types. Each book's curperiod is the
        // period the home page should show for it.
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "curperiod", 11L);
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 8L, "curperiod", 12L);
    }

    @Test
    void homePageFollowsTheOrgsBookAndKeepsABookType() {
        // The home form's reference fields are declared before open, and the assertions read them
        // through their id paths.
        Rows.refs("gl_newhome", "orgid", "bos_org", "booktype", "bd_accountbookstype", "period", "bd_period");
        FormHost<NewHomePlugin> h = FormHost.of(NewHomePlugin.class, "gl_newhome").controls(BasedataEdit.class, "orgid", "booktype");
        h.open();
        assertEquals(1L, h.model().getDataEntity().getLong("orgid.id"));
        assertEquals(7L, h.model().getDataEntity().getLong("booktype.id"));
        assertEquals(11L, h.model().getDataEntity().getLong("period.id"));
        assertTrue(h.view().isVisible("booktype"));   // two book types to choose from
        // Switching to book type 8 moves the period to that book's current period, 12.
        h.model().setValue("booktype", 8L);
        assertEquals(12L, h.model().getDataEntity().getLong("period.id"));
        h.model().setValue("booktype", null);   // a cleared book type comes back
        assertEquals(8L, h.model().getDataEntity().getLong("booktype.id"));
        // The assertion only checks that some action reached the client, not which action.
        assertFalse(((IClientViewProxy) h.view().getService(IClientViewProxy.class)).getActions().isEmpty());   // the cards refresh
    }

    /** The home page (parent of a card) on org 1's book 7. */
    private static FormView home() {
        // A bare view on a new model, never opened, that only holds org 1 and book type 7 for the
        // card to read.
        FormView home = new FormView(new FormShowParameter(), new FormDataModel("gl_newhome"));
        home.getModel().setValue("orgid", Rows.ref("bos_org", 1L));
        home.getModel().setValue("booktype", Rows.ref("bd_accountbookstype", 7L));
        return home;
    }

    /**
     * creator may be null, and period is a period id.
     */
    private static void voucher(String status, String check, boolean posted, long period, String sourceType, Object creator) {
        Rows.save("gl_voucher", "org", 1L, "booktype", 7L, "period", period, "billstatus", status, "ischeck", check, "ispost", posted,
                "sourcetype", sourceType, "creator", creator);
    }

    @Test
    void voucherCardCountsByStateAndOpensTheList() {
        // There are six vouchers of period 11 and one of period 12. Only period 11 is expected to
        // count, and the four labels should read 1, 2, 2 and 1.
        voucher("A", "a", false, 11L, "0", null);
        voucher("B", "a", false, 11L, "0", null);
        voucher("B", "b", false, 11L, "0", null);
        voucher("C", "b", false, 11L, "0", null);
        voucher("C", "a", false, 11L, "0", null);
        voucher("C", "a", true, 11L, "0", null);   // posted
        voucher("A", "a", false, 12L, "0", null);  // another period
        FormHost<CardVoucherPlugin> h = FormHost.of(CardVoucherPlugin.class, "gl_card_voucher").controls(Label.class, "tempcnt", "subcnt", "audcnt", "postcnt");
        h.view().setParentView(home());
        h.open();
        assertEquals("1/2/2/1", String.join("/", text(h, "tempcnt"), text(h, "subcnt"), text(h, "audcnt"), text(h, "postcnt")));
        // Clicking the posted count opens the voucher list with status C passed as a String array.
        h.click("postcnt");
        ListShowParameter list = (ListShowParameter) h.view().getShownForms().get(0);
        assertEquals("gl_voucher", list.getBillFormId());
        assertEquals("[C]", java.util.Arrays.toString((String[]) list.getCustomParam("status")));
    }

    @Test
    void automationCardSharesMechanismVouchers() {
        // The current user is saved as a bos_user because one voucher names it as creator. User 99
        // creates the other vouchers.
        Rows.save("bos_user", "id", Long.parseLong(RequestContext.get().getUserId()), "name", "me");
        Rows.save("bos_user", "id", 99L, "name", "other");
        // The expected values work out as follows. Source type 0 counts as manual and types 1 and
        // 2 as mechanism, giving 2 and 2. The company rate is 2 of 4 vouchers, or 50. The personal
        // rate is the current user's single mechanism voucher out of all 4, or 25.
        voucher("A", "a", false, 11L, "0", Rows.ref("bos_user", 99L));
        voucher("A", "a", false, 11L, "0", Rows.ref("bos_user", 99L));
        voucher("A", "a", false, 11L, "1", Rows.ref("bos_user", Long.parseLong(RequestContext.get().getUserId())));
        voucher("A", "a", false, 11L, "2", Rows.ref("bos_user", 99L));
        FormHost<CardPercentagePlugin> h = FormHost.of(CardPercentagePlugin.class, "gl_card_percentage")
                .controls(Label.class, "manualvouchercnt", "mechanismvouchercnt").controls(ProgressBar.class, "personalautomationratepro", "companyautomationratepro");
        h.view().setParentView(home());
        h.open();
        assertEquals("2/2", text(h, "manualvouchercnt") + "/" + text(h, "mechanismvouchercnt"));
        assertEquals(25, ((ProgressBar) h.view().getControl("personalautomationratepro")).getPercent());
        assertEquals(50, ((ProgressBar) h.view().getControl("companyautomationratepro")).getPercent());
        h.click("manualvouchercnt");
        // The click passes a serialized QFilter in the filter param. The check only asserts that
        // it mentions sourcetype.
        assertTrue(QFilter.fromSerializedString(h.view().getShownForms().get(0).getCustomParam("filter")).toString().contains("sourcetype"));
    }

    @Test
    void riskCardMarksAccountsMeetingTheConditionAndDeletesARow() {
        Rows.save("bd_accountview", "id", 50L, "masterid", 50L, "number", "1001", "level", 1);
        Rows.save("bd_accountview", "id", 51L, "masterid", 51L, "number", "1002", "level", 1);
        // The risk setting belongs to the current user and org 1, and its condition is endlocal
        // above 100 for the accounts listed below.
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("gl_bill_accriskset");
        set.set("user", Long.parseLong(RequestContext.get().getUserId()));
        set.set("org", 1L);
        set.set("encodefilter", "endlocal > 100");
        set.getDynamicObjectCollection("accounts").addNew().set("fbasedataid", Rows.ref("bd_accountview", 50L));
        set.getDynamicObjectCollection("accounts").addNew().set("fbasedataid", Rows.ref("bd_accountview", 51L));
        SaveServiceHelper.save(new DynamicObject[] {set});
        for (long account : new long[] {50L, 51L}) {
            // Account 50 ends at 150, above the limit, and account 51 ends at 20, below it. Both
            // balances are for book 7, period 11 and currency 5.
            Rows.save("gl_balance", "org", 1L, "booktype", 7L, "period", 11L, "endperiod", 99999999999L, "account", account, "currency", 5L,
                    "endlocal", new BigDecimal(account == 50L ? "150" : "20"));
        }
        FormHost<AccRiskCtlPlugin> h = FormHost.of(AccRiskCtlPlugin.class, "gl_card_accrisk")
                .entry("entryentity", "riskid", "riskcond", "account", "riskstatus", "value", "currency").control("entryentity", new EntryGrid());
        h.view().setParentView(home());
        h.open();
        DynamicObjectCollection rows = h.model().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        // Each row is rendered as account:riskstatus:value. Account 50 meets the condition and
        // gets status 0, while account 51 gets 1. stripTrailingZeros drops any trailing zeros of
        // the scale, so the value prints as 150.
        assertEquals("50:0:150,51:1:20", rows.stream().map(r -> r.getLong("account_id") + ":" + r.getString("riskstatus") + ":"
                + r.getBigDecimal("value").stripTrailingZeros().toPlainString()).collect(Collectors.joining(",")));
        // The condition is shown with the field's label in place of endlocal.
        assertEquals("余额 > 100", rows.get(0).getString("riskcond"));

        ((EntryGrid) h.view().getControl("entryentity")).selectRows(1);
        // Row index 1 is account 51. The delete removes it from both the grid and the stored
        // setting, so the reloaded setting's first account is 50.
        h.click("delop");   // the setting keeps only the other account
        assertEquals(1, h.model().getEntryRowCount("entryentity"));
        assertEquals(50L, BusinessDataServiceHelper.loadSingle(set.getPkValue(), "gl_bill_accriskset")
                .getDynamicObjectCollection("accounts").get(0).getLong("fbasedataid_id"));
    }

    private static String text(FormHost<?> h, String key) {
        // The key must name a Label control, or the cast fails.
        return ((Label) h.view().getControl(key)).getText();
    }
}
