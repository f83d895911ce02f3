/*
 * Drives the record picker used by write-off and un-write-off. setUp stores an account book,
 * account 1122 with dc 1, a period, and voucher 10 with one 100 debit entry. It then adds two
 * records: 101 on that voucher entry, and 102 with no voucher, -40 and account table 4. open
 * passes reciprocalType and recordIds as custom parameters and declares the grid columns and the
 * checked-amount label before the form opens. The tests check the rows shown, the sum of the
 * selected rows, the refusal when nothing is selected, the ids returned on btnok, and a refusal on
 * un-write-off.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormHost;

/** Job 24: the record picker of a (un-)write-off lists voucher and opening records, sums the chosen open amounts and hands their ids back. */
class ReciprocalRecordUnWOF7PluginTest {
    @BeforeEach
    void setUp() {
        Rows.reset();
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "accounttable", 3L);
        Rows.save("bd_accountview", "id", 50L, "masterid", 50L, "number", "1122", "dc", 1, "accounttable", 3L);
        Rows.save("bd_period", "id", 2024001L, "name", "2024-1");
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        v.set("id", 10L);
        v.set("billno", "0001");
        v.set("period", 2024001L);
        DynamicObject e = v.getDynamicObjectCollection("entries").addNew();
        e.set("id", 11L);
        e.set("debitlocal", new BigDecimal("100"));
        e.set("creditlocal", BigDecimal.ZERO);
        e.set("debitori", new BigDecimal("100"));
        e.set("creditori", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[] {v});
        record(101L, 11L, 10L, "100", 3L);
        // Record 102 has voucher entry 0 and voucher 0 and sits in table 4, unlike the book's
        // table 3. Its row is filled without a voucher.
        record(102L, 0L, 0L, "-40", 4L);
    }

    /**
     * Saves a record whose amount, original amount and original open balance are all the given
     * value. Status and local balance are left unset.
     */
    private static void record(long id, long entry, long voucher, String amount, long table) {
        BigDecimal a = new BigDecimal(amount);
        Rows.save("gl_acccurrent", "id", id, "masterid", id, "org", 1L, "booktype", 7L, "accounttable", table, "account", 50L, "currency", 5L,
                "localcurrency", 5L, "voucherentry", entry, "voucherid", voucher, "biznum", "B" + id, "amount", a, "amountfor", a, "amountbalfor", a);
    }

    private static FormHost<ReciprocalRecordUnWOF7Plugin> open(String reciprocalType, Object recordIds) {
        FormHost<ReciprocalRecordUnWOF7Plugin> h = FormHost.of(ReciprocalRecordUnWOF7Plugin.class, "gl_unworecordf7list");
        h.parameter().setCustomParam("reciprocalType", reciprocalType);
        h.parameter().setCustomParam("recordIds", recordIds);
        // The grid columns must be declared here, because the plugin fills each row through these
        // field keys.
        h.control("entryentity", new EntryGrid()).entry("entryentity", "id", "biznum", "billno", "period", "debitlocal", "creditlocal",
                "debitOrCreditori", "unwriteoffamount", "writer").controls(Label.class, "checkedunwriteoffamount").open();
        return h;
    }

    @Test
    void chosenRecordsAreSummedAndReturned() {
        // For writeOff the record ids come as a list, and row order follows it: row 0 is 101, row
        // 1 is 102.
        FormHost<ReciprocalRecordUnWOF7Plugin> h = open("writeOff", Arrays.asList(101L, 102L));
        // Row 0 takes its bill number and period name from voucher 10 through the entry and
        // voucher ids on record 101.
        assertEquals("0001", h.model().getValue("billno", 0));
        assertEquals("2024-1", h.model().getValue("period", 0));
        // A negative amount shows as a credit: -40 appears as creditlocal 40 in row 1.
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) h.model().getValue("creditlocal", 1)));
        EntryGrid grid = h.view().getControl("entryentity");
        h.plugin().selectRowsChange(new SelectRowsEvent(grid, Arrays.asList(0, 1), Collections.emptyList()));
        // The label sums the signed open amounts of rows 0 and 1: 100 + (-40) = 60.
        assertEquals(0, new BigDecimal("60").compareTo(new BigDecimal(((Label) h.view().getControl("checkedunwriteoffamount")).getText())));
        h.click("btnok");
        // The event alone leaves the grid with no selected rows, so btnok only shows the tip.
        assertEquals("[tip: 请选择数据行。]", h.view().getShown().toString());
        grid.selectRows(new int[] {0, 1}, 0);
        h.click("btnok");
        // Once rows 0 and 1 are selected, btnok returns their record ids in row order and closes
        // the form.
        assertEquals(Arrays.asList(101L, 102L), h.view().getReturnData());
        assertTrue(h.view().isClosed());
    }

    @Test
    void unWriteOffRefusedOnAVersionedAccount() {
        // For unWriteOff the ids come as a map keyed by the record id as text. Only 102 is listed,
        // so row 0 is B102.
        FormHost<ReciprocalRecordUnWOF7Plugin> h = open("unWriteOff", Collections.singletonMap("102", "9"));
        assertEquals("B102", h.model().getValue("biznum", 0));
        // type is set after open and before the click. With it set to "1", btnok shows the tip
        // naming account 1122 and the form stays open.
        h.parameter().setCustomParam("type", "1");
        ((EntryGrid) h.view().getControl("entryentity")).selectRows(0);
        h.click("btnok");
        assertEquals("[tip: 科目1122存在版本化，不允许反核销。]", h.view().getShown().toString());
        assertFalse(h.view().isClosed());
    }
}
