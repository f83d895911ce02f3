/*
 * Drives the cash-flow item screens through a form host. The screens covered are the item edit
 * form, the tree list, the voucher cash-flow entry form, the voucher cash-flow list and the preset
 * list. Before each test runs, a two-level tree is built: item 40 ("01", level 1) carries two
 * assist dimensions, and leaf item 41 ("0101", level 2) hangs under it. Each test then opens a
 * form against that data. It acts through the model, the toolbar or operations. It checks the
 * stored rows, the list data or the messages and forms the view showed.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.base.BaseShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormHost;

/** Job 16: cash-flow items are kept as a tree: new items inherit from their parent, the list shows their dimensions. */
class CashFlowItemScreensTest {
    @BeforeEach
    void items() {
        // Starts each test from a fresh store, so list assertions see only the rows saved here.
        Rows.reset();
        // Declares which fields point to other entities, so parent and asstypeid values resolve to
        // loaded rows.
        Rows.refs("gl_cashflowitem", "parent", "gl_cashflowitem", "assistentry.asstypeid", "bd_asstacttype");
        Rows.save("bd_asstacttype", "id", 3L, "number", "C", "name", "Customer");
        Rows.save("bd_asstacttype", "id", 4L, "number", "S", "name", "Supplier");
        // Item 40 is built and saved through the service helper, not as a flat row, because it
        // carries an assistentry collection.
        DynamicObject top = BusinessDataServiceHelper.newDynamicObject("gl_cashflowitem");
        for (Object[] f : new Object[][] {{"id", 40L}, {"number", "01"}, {"level", 1}, {"isleaf", false}, {"direction", "i"}, {"type", "1"}, {"isdealactivity", true},
                {"isexchangerate", false}, {"notice", "n"}, {"createorg", 1L}}) top.set((String) f[0], f[1]);
        for (long t : new long[] {3L, 4L}) {
            DynamicObject e = top.getDynamicObjectCollection("assistentry").addNew();
            e.set("asstypeid", Rows.ref("bd_asstacttype", t));
            e.set("isdetail", true);
            // Only the Customer dimension (type 3) is required; Supplier (type 4) is optional.
            e.set("isrequire", t == 3L);
        }
        SaveServiceHelper.save(new DynamicObject[] {top});
        // The leaf item under 40 records no direction, type or dimensions of its own.
        Rows.save("gl_cashflowitem", "id", 41L, "number", "0101", "level", 2, "isleaf", true, "parent", Rows.ref("gl_cashflowitem", 40L), "isdealactivity", true, "createorg", 1L);
    }

    @Test
    void newItemUnderANodeTakesTheParentsSettings() {
        BillShowParameter sp = new BillShowParameter();
        sp.setFormId("gl_cashflowitem");
        // The tree parent arrives as a map with a "value" key, which is the shape the edit plugin
        // reads.
        sp.setCustomParam("tree_parent_id", Collections.singletonMap("value", 40L));
        FormHost<CashFlowEdit> h = FormHost.of(new CashFlowEdit(), sp).entry("assistentry", "asstypeid", "isdetail", "isrequire");
        h.open();
        assertEquals(40L, h.model().getDataEntity().getLong("parent_id"));
        // The new item sits one level below its parent: parent level 1 plus 1 gives 2.
        assertEquals(2, h.model().getValue("level"));
        assertEquals("i 1 true", h.model().getValue("direction") + " " + h.model().getValue("type") + " " + h.model().getValue("isdealactivity"));
        // The parent's two dimensions are copied in their entry order, Customer then Supplier.
        assertEquals("[3, 4]", h.model().getEntryEntity("assistentry").stream().map(r -> r.getDynamicObject("asstypeid").getPkValue().toString()).collect(Collectors.toList()).toString());
    }

    @Test
    void topItemsDealingFlagGoesDownTheTreeOnSave() {
        // A third level is added, so the cleared flag has to pass through 41 to reach 42.
        Rows.save("gl_cashflowitem", "id", 42L, "number", "010101", "level", 3, "isleaf", true, "parent", Rows.ref("gl_cashflowitem", 41L), "isdealactivity", true);
        FormHost<CashFlowTreeList> list = FormHost.of(CashFlowTreeList.class, "gl_cashflowitem");
        list.open();
        BillShowParameter sp = new BillShowParameter();
        sp.setFormId("gl_cashflowitem");
        sp.setPkId(40L);
        // Linking to the tree list's page lets the edit form report back to the list after saving.
        sp.setParentPageId(list.view().getPageId());
        FormHost<CashFlowEdit> h = FormHost.of(new CashFlowEdit(), sp).entry("assistentry", "asstypeid", "isdetail", "isrequire");
        h.open();
        h.model().setValue("isdealactivity", false);
        h.view().invokeOperation("save");
        // Both descendants lose the dealing flag, not only the direct child.
        assertEquals("[false, false]", Arrays.asList(BusinessDataServiceHelper.loadSingle(41L, "gl_cashflowitem").get("isdealactivity"),
                BusinessDataServiceHelper.loadSingle(42L, "gl_cashflowitem").get("isdealactivity")).toString());
        // The list receives "save" as return data, which it can use to refresh.
        assertEquals("save", list.view().getReturnData());
    }

    @Test
    void voucherEntryGetsTheMainItemsAmount() {
        // Row 0 debits cash account 1001 by 100, and row 1 credits profit-and-loss account 6001 by
        // 100.
        Rows.refs("gl_voucher", "entries.account", "bd_accountview", "entries.maincfitem", "gl_cashflowitem", "entries.suppcfitem", "gl_cashflowitem");
        Rows.save("bd_accountview", "id", 11L, "number", "1001", "iscash", true, "pltype", "0");
        Rows.save("bd_accountview", "id", 12L, "number", "6001", "iscash", false, "pltype", "1");
        DynamicObject v = Rows.save("gl_voucher", "id", 100L, "org", 1L, "booktype", 7L, "bookeddate", java.sql.Date.valueOf("2026-01-10"));
        for (long a : new long[] {11L, 12L}) {
            DynamicObject e = v.getDynamicObjectCollection("entries").addNew();
            e.set("account", Rows.ref("bd_accountview", a));
            e.set("debitlocal", a == 11L ? new BigDecimal("100") : BigDecimal.ZERO);
            e.set("creditlocal", a == 12L ? new BigDecimal("100") : BigDecimal.ZERO);
        }
        FormHost<CashFlowItemEditPlugin> h = FormHost.of(CashFlowItemEditPlugin.class, "gl_vouchercashflow").data(v);
        h.open();
        // A supplementary amount is set first on row 1, the credit row, to check that choosing a
        // main item clears it.
        h.model().setValue("suppcfamount", BigDecimal.ONE, 1);
        // Choosing main item 40, which has direction "i", fills the main amount from the voucher's
        // balance.
        h.model().setValue("maincfitem", 40L, 1);
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) h.model().getValue("maincfamount", 1)));  // credit less debit, inflow
        // The value is rebuilt from its text because the model may hold a type other than
        // BigDecimal.
        assertEquals(0, BigDecimal.ZERO.compareTo(new BigDecimal(h.model().getValue("suppcfamount", 1).toString())));
    }

    @Test
    void voucherCashFlowListShowsUndesignatedOrAsAsked() {
        Rows.save("bd_accounttable", "id", 3L, "number", "T1");
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "accounttable", 3L);
        // Each row holds bill number, bill status, main status and supplementary status.
        Object[][] vouchers = {{"0001", "C", "1", "1"}, {"0002", "A", "1", "1"}, {"0003", "C", "0", "0"}, {"0004", "B", "3", "c"}};
        for (Object[] v : vouchers) Rows.save("gl_voucher", "billno", v[0], "org", 1L, "booktype", 7L, "billstatus", v[1], "mainstatus", v[2], "suppstatus", v[3], "sourcetype", "0");
        FormHost<CashFlowItemList> h = FormHost.of(CashFlowItemList.class, "gl_voucher");
        h.open();
        // The default list drops 0002, whose bill status is A, and 0003, which is undesignated on
        // both sides.
        assertEquals("[0001, 0004]", h.listData("id, billno", 0, 50).stream().map(r -> r.getString("billno")).collect(Collectors.toList()).toString());
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId("gl_cashflowitemlist");
        sp.setBillFormId("gl_voucher");
        sp.getListFilterParameter().getQFilters().add(new QFilter("mainstatus", "=", "7"));  // the status filter: designated
        h = FormHost.of(new CashFlowItemList(), sp);
        h.open();
        // With the designated filter only 0004 remains (main 3, supplementary c).
        assertEquals("[0004]", h.listData("id, billno", 0, 50).stream().map(r -> r.getString("billno")).collect(Collectors.toList()).toString());
    }

    @Test
    void presetListShowsTheMappedAccountsAndPresetsOnlyLeafItems() {
        Rows.save("bd_accountview", "id", 11L, "number", "1001", "name", "Cash");
        Rows.save("bd_accountview", "id", 13L, "number", "1002", "name", "Bank");
        DynamicObject preset = BusinessDataServiceHelper.newDynamicObject("gl_presetcashflowitem");
        preset.set("id", 60L);
        // The preset belongs to leaf item 41 in org 1 and account table 3, and maps two debit
        // accounts.
        preset.set("group", Rows.ref("gl_cashflowitem", 41L));
        preset.set("createorg", 1L);
        preset.set("accounttable", 3L);
        for (long a : new long[] {11L, 13L}) preset.getDynamicObjectCollection("debitacct").addNew().set("fbasedataid", Rows.ref("bd_accountview", a));
        SaveServiceHelper.save(new DynamicObject[] {preset});
        FormHost<PresetAccountList> h = FormHost.of(PresetAccountList.class, "gl_presetcashflowitem").control("treeview", new TreeView());
        h.open();
        // The debit column joins number and name per account with ";", and the credit column is
        // empty because no credit accounts were set.
        assertEquals("[1001 Cash;1002 Bank|]", h.listData("id", 0, 50).stream().map(r -> r.getString("debitacctview") + "|" + r.getString("creditacctview")).collect(Collectors.toList()).toString());
        ((ListView) h.view()).getControlFilters().setFilter("createorg.id", new ControlFilter("=", Arrays.asList((Object) 1L)));
        ((ListView) h.view()).getControlFilters().setFilter("accounttable.id", new ControlFilter("=", Arrays.asList((Object) 3L)));
        ((TreeView) h.view().getControl("treeview")).getTreeState().getSelectedNodeId().add("40");  // a group item
        // Org and account-table filters are set first, so the preset action knows where to look;
        // node 40 is a group item and is refused.
        h.itemClick("toolbarap", "preset");
        ((TreeView) h.view().getControl("treeview")).getTreeState().getSelectedNodeId().set(0, "41");
        h.itemClick("toolbarap", "preset");
        // Only one tip was shown, so the click on leaf 41 raised no message.
        assertEquals("[tip: 请选中明细现金流量项目进行预设。]", h.view().getShown().toString());
        assertEquals(60L, ((BaseShowParameter) h.view().getShownForms().get(0)).getPkId());  // the leaf item's preset opens
    }

    @Test
    void treeListShowsEachItemsDimensions() {
        FormHost<CashFlowTreeList> h = FormHost.of(CashFlowTreeList.class, "gl_cashflowitem");
        h.open();
        // Item 01 lists its two dimension names joined by a backslash, and leaf 0101 has none, so
        // its help text is empty.
        assertEquals("[01:Customer\\Supplier, 0101:]", h.listData("id, number", 0, 50).stream()
                .map(r -> r.getString("number") + ":" + r.getString("checkitemhelp")).collect(Collectors.toList()).toString());
    }
}
