/*
 * Tests designating main and supplementary cash-flow items on voucher entries. data seeds, through
 * SQL and the store, cash account 11, sales account 12, item CF01, period 202601, book 101 and
 * voucher 100, whose cash debit of 100 is balanced by a sales credit. It also builds the filter
 * container fc for book type 7 and that period. Each test opens a designation form on fc, selects
 * a row, runs an operation and confirms the message box. It then returns a picked item from the
 * child list and reloads the voucher to see which entry took the item and amount.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterKeyValue;
import kd.bos.entity.filter.FilterKeyValueCollection;
import kd.bos.filter.FilterContainer;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormHost;

/** Job 17: main and supplementary cash-flow items designated on the entries of the filtered vouchers, by hand or by the preset mapping. */
class CashFlowDesignationTest {
    /**
     * Rebuilt before each test and set as each opened form's filter panel, so every form sees org
     * 1, book type 7 and period 202601.
     */
    private FilterContainer fc;

    @BeforeEach
    void data() {
        Rows.reset();
        DBRoute gl = DBRoute.of("gl");
        // Clears accounts 11 and 12 so the insert below does not clash with rows from an earlier
        // run.
        DB.execute(gl, "delete from t_bd_account where fid in (11, 12)");
        DB.execute(gl, "delete from t_gl_cashflow_log where fvoucherid = 100");  // the log of an earlier designation of this voucher
        // Account 11 is flagged as cash in the table and 12 is not; both have a validity range
        // that spans the voucher's booked date.
        DB.execute(gl, "insert into t_bd_account (fid, fmasterid, fnumber, faccounttableid, fctrlstrategy, fiscash, fisbank, fiscashequivalent, fstartdate, fenddate)"
                + " values (11, 11, '1001', 3, '5', '1', '0', '0', '1970-01-01', '2100-01-01'), (12, 12, '6001', 3, '5', '0', '0', '0', '1970-01-01', '2100-01-01')");
        Rows.refs("gl_voucher", "localcur", "bd_currency", "entries.account", "bd_accountview", "entries.maincfitem", "gl_cashflowitem", "entries.suppcfitem", "gl_cashflowitem",
                "entries.assgrp", "gl_assist");
        for (String side : new String[] {"debit", "credit"}) {  // the form's integer columns
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("gl_accdesignate").getDynamicObjectCollection(side + "entry").addNew();
            for (String f : new String[] {"count", "level", "levelre"}) row.set(side + f, 0);
        }
        Rows.save("bd_accounttable", "id", 3L, "number", "T1");
        Rows.save("bd_currency", "id", 5L, "number", "CNY", "amtprecision", 2);
        // pltype 1 sets account 12 apart from the cash account, whose entry later takes no
        // supplementary item.
        Rows.save("bd_accountview", "id", 11L, "number", "1001", "name", "Cash", "accounttable", 3L, "iscash", true, "pltype", "0");
        Rows.save("bd_accountview", "id", 12L, "number", "6001", "name", "Sales", "accounttable", 3L, "iscash", false, "pltype", "1", "longnumber", "6001");
        Rows.save("gl_cashflowitem", "id", 40L, "number", "CF01", "name", "Sales receipts", "direction", "i", "longnumber", "CF01", "isleaf", true, "type", "1",
                "createorg", 1L, "enable", "1");
        // Period 202601 has period type 4, the book's period type; the book's cash init period and
        // current period are both 202601.
        Rows.save("bd_period", "id", 202601L, "periodtype", 4L, "begindate", Date.valueOf("2026-01-01"), "enddate", Date.valueOf("2026-01-31"));
        Rows.save("gl_accountbook", "id", 101L, "org", 1L, "bookstype", 7L, "accounttable", 3L, "periodtype", 4L, "cashinitperiod", 202601L, "curperiod", 202601L, "enable", "1", "basecurrency", 5L);
        // Both statuses start at 1; the supplementary test sets the main status to 2 once a main
        // item sits on the sales entry.
        DynamicObject v = Rows.save("gl_voucher", "id", 100L, "org", 1L, "booktype", 7L, "period", 202601L, "billstatus", "C", "sourcetype", "0", "mainstatus", "1", "suppstatus", "1",
                "bookeddate", Date.valueOf("2026-01-10"), "localcur", Rows.ref("bd_currency", 5L));
        // Entry 0 is the cash debit of 100 and entry 1 the sales credit of 100.
        entry(v, 11L, "100", "0");
        entry(v, 12L, "0", "100");
        SaveServiceHelper.save(new DynamicObject[] {v});
        fc = new FilterContainer();
        // Each filter value is a FieldName and Value pair, giving org 1 and book type 7.
        for (String[] f : new String[][] {{"org.id", "1"}, {"booktype.id", "7"}}) {  // the filter panel's values
            FilterKeyValueCollection c = new FilterKeyValueCollection();
            c.add(new FilterKeyValue("FieldName", Arrays.asList(f[0])));
            c.add(new FilterKeyValue("Value", Arrays.asList(f[1])));
            fc.getCachedFilterValues().getOtherFilterValues().getFilterValueCollection().add(c);
        }
        // Query filters on book type 7 and period 202601.
        fc.getContext().getClientQueryFilterParameter().getQFilters().addAll(Arrays.asList(new QFilter("booktype.id", "=", 7L), new QFilter("period", "=", 202601L)));
    }

    @Test
    void mainItemOnTheNonCashSideOfCashReceivedAndCancelled() {
        FormHost<MainDesignateEdit> h = openMain();
        assertEquals(1, h.model().getEntryRowCount("debitentry"));  // cash received against a non-cash account
        // compareTo ignores scale, so 100 and 100.00 count as equal.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) h.model().getValue("debitamount", 0)));
        h.model().setEntryCurrentRowIndex("debitentry", 0);
        // Designates on debit row 0, confirms, then returns item 40 from the first child form.
        h.view().invokeOperation("designatecf_d");
        h.answer(MessageBoxResult.Yes);
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(40L));
        h.closeChild(0, picked);
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(100L, "gl_voucher");
        // The item lands on entry 1, the sales credit, not on the cash entry, and carries the full
        // 100.
        assertEquals(0L, saved.getDynamicObjectCollection("entries").get(0).getLong("maincfitem_id"));
        assertEquals(40L, saved.getDynamicObjectCollection("entries").get(1).getLong("maincfitem_id"));
        assertEquals(0, new BigDecimal("100").compareTo(saved.getDynamicObjectCollection("entries").get(1).getBigDecimal("maincfamount")));
        h.model().setEntryCurrentRowIndex("debitentry", 0);  // and cancelled again
        // Cancelling runs the debit side's cancel operation and asks for the same confirmation.
        h.view().invokeOperation("cancelcf_d");
        h.answer(MessageBoxResult.Yes);
        // Cancelling clears the item from entry 1 again.
        assertEquals(0L, BusinessDataServiceHelper.loadSingle(100L, "gl_voucher").getDynamicObjectCollection("entries").get(1).getLong("maincfitem_id"));
    }

    @Test
    void presetDesignatesByTheAccountMapping() {
        // The preset maps account 12 on the credit side (dc -1, matching the entry's entrydc) to
        // item 40.
        Rows.refs("gl_presetcashflowitem", "group", "gl_cashflowitem", "entryentity.account", "bd_accountview");
        DynamicObject preset = BusinessDataServiceHelper.newDynamicObject("gl_presetcashflowitem");  // sales credits map to CF01
        preset.set("createorg", 1L);
        preset.set("accounttable", 3L);
        preset.set("group", Rows.ref("gl_cashflowitem", 40L));
        DynamicObject row = preset.getDynamicObjectCollection("entryentity").addNew();
        row.set("account", Rows.ref("bd_accountview", 12L));
        row.set("dc", "-1");
        SaveServiceHelper.save(new DynamicObject[] {preset});
        FormHost<MainDesignateEdit> h = openMain();
        h.itemClick("toolbarap", "preset");
        h.answer(MessageBoxResult.Yes);
        // The shown messages serve as the assertion's failure text.
        assertEquals(40L, BusinessDataServiceHelper.loadSingle(100L, "gl_voucher").getDynamicObjectCollection("entries").get(1).getLong("maincfitem_id"), h.view().getShown().toString());
    }

    @Test
    void supplementaryItemOnProfitAndLossEntries() {
        // A supplementary item has type 3; the main item CF01 has type 1.
        Rows.save("gl_cashflowitem", "id", 50L, "number", "S01", "name", "Net profit", "direction", "i", "type", "3");
        DynamicObject v = BusinessDataServiceHelper.loadSingle(100L, "gl_voucher");  // main item already designated
        v.set("mainstatus", "2");
        // The main item and amount are set directly on the stored voucher, so the supplementary
        // form finds the main designation already done.
        v.getDynamicObjectCollection("entries").get(1).set("maincfitem", Rows.ref("gl_cashflowitem", 40L));
        v.getDynamicObjectCollection("entries").get(1).set("maincfamount", new BigDecimal("100"));
        SaveServiceHelper.save(new DynamicObject[] {v});
        // The supplementary form is hosted on the same filter panel, with its own entry grid and
        // columns.
        FormHost<CashFlowDesignatePlugin> h = FormHost.of(CashFlowDesignatePlugin.class, "gl_cashflowdesignate").control("filtercontainerap", fc)
                .control("entry", new EntryGrid()).entry("entry", "accountname", "amount", "level", "voucherid", "count", "type", "superior");
        h.open();
        // Runs the first query as the filter panel would.
        h.plugin().afterBindData(new AfterBindDataEvent(fc));
        assertEquals(0, new BigDecimal("-100").compareTo((BigDecimal) h.model().getValue("amount", 0)));  // all accounts: the sales credit
        h.model().setEntryCurrentRowIndex("entry", 0);
        // Designates on row 0, confirms and returns item 50.
        h.view().invokeOperation("designitem");
        h.answer(MessageBoxResult.Yes);
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(50L));
        h.closeChild(0, picked);
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(100L, "gl_voucher");
        // The cash entry gets no supplementary item.
        assertEquals(0L, saved.getDynamicObjectCollection("entries").get(0).getLong("suppcfitem_id"));
        assertEquals(50L, saved.getDynamicObjectCollection("entries").get(1).getLong("suppcfitem_id"));
        // The supplementary amount keeps the credit's sign, -100.
        assertEquals(0, new BigDecimal("-100").compareTo(saved.getDynamicObjectCollection("entries").get(1).getBigDecimal("suppcfamount")));
    }

    /** The main-item designation form on the filter panel's book and period, after its first query. */
    private FormHost<MainDesignateEdit> openMain() {
        // Both grids and their column lists must be attached before open.
        FormHost<MainDesignateEdit> h = FormHost.of(MainDesignateEdit.class, "gl_accdesignate").control("filtercontainerap", fc)
                .control("debitentry", new EntryGrid()).control("creditentry", new EntryGrid())
                .entry("debitentry", "debitaccount", "debitcftype", "debitamount", "debitinfo", "debitlevel", "debitlevelre", "debittype", "debitcount")
                .entry("creditentry", "creditaccount", "creditcftype", "creditamount", "creditinfo", "creditlevel", "creditlevelre", "credittype", "creditcount");
        for (String key : new String[] {"operationcolumnd", "operationcolumnc"}) {  // the rows' six operation buttons
            OperationColumn c = h.control(key, new OperationColumn()).view().getControl(key);
            for (int i = 0; i < 6; i++) c.getOperationColItems().add(new OperationColItem());
        }
        h.open();
        h.plugin().afterBindData(new AfterBindDataEvent(fc));  // the filter panel's first query
        return h;
    }

    /**
     * Adds a voucher entry for the account. entrydc is 1 when the credit is 0 and -1 otherwise, so
     * (11, 100, 0) is a debit and (12, 0, 100) a credit.
     */
    private static void entry(DynamicObject v, long account, String debit, String credit) {
        DynamicObject e = v.getDynamicObjectCollection("entries").addNew();
        e.set("account", Rows.ref("bd_accountview", account));
        e.set("debitlocal", new BigDecimal(debit));
        e.set("creditlocal", new BigDecimal(credit));
        e.set("entrydc", "0".equals(credit) ? "1" : "-1");
        e.set("maincfamount", BigDecimal.ZERO);
    }
}
