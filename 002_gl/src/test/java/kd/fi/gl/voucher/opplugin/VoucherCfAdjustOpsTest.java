/*
 * Checks the two voucher operations that set and clear the supplementary cash-flow item on
 * entries. setUp saves a gl_accedit mapping that links the Cash account to cash-flow item 50. An
 * entry on Cash is adjusted, and an entry on Other, which has no mapping, is refused. Cancelling
 * also refuses archived vouchers and vouchers outside the book's current period 202. Both
 * operations use persistence mode NONE, so the stored changes checked here come from the
 * operations.
 */
package kd.fi.gl.voucher.opplugin;

import static kd.fi.gl.OpKit.msgs;
import static kd.fi.gl.OpKit.run;
import static kd.fi.gl.OpKit.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationHost;
import kd.fi.gl.OpKit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 15: assigning and cancelling supplementary cash-flow items on voucher entries. */
class VoucherCfAdjustOpsTest {

    private DynamicObject cash;
    private DynamicObject other;
    private DynamicObject item;

    @BeforeEach
    void setUp() {
        OpKit.reset();
        OperationHost.register("gl_voucher", "cfadjust", VoucherCfAdjustOp.class).persist(OperationHost.Persist.NONE);
        OperationHost.register("gl_voucher", "canceladjust", VoucherCancelAdjustOp.class).persist(OperationHost.Persist.NONE);
        saved("gl_accountbook", "org", 1L, "bookstype", 2L, "curperiod", 202L);
        cash = saved("bd_accountview", "id", 9L, "masterid", 9L, "name", "Cash");
        other = saved("bd_accountview", "id", 8L, "masterid", 8L, "name", "Other");
        item = saved("gl_cashflowitem", "id", 50L, "number", "S01");
        // The mapping row lists Cash in its accounts collection with suppitem 50. No mapping is
        // saved for Other.
        DynamicObject accedit = DataStore.newObject("gl_accedit");
        accedit.set("org", 1L);
        accedit.set("booktype", 2L);
        DynamicObject row = accedit.getDynamicObjectCollection("entryentity").addNew();
        row.set("suppitem", item);
        row.getDynamicObjectCollection("accounts").addNew().set("fbasedataid", cash);
        DataStore.save(accedit);
    }

    /**
     * Saves a voucher in status A for org 1 and book type 2, with one entry of 30 debit and 0
     * credit on the given account.
     */
    private DynamicObject voucher(DynamicObject account, long period) {
        DynamicObject v = DataStore.newObject("gl_voucher");
        v.set("org", 1L);
        v.set("booktype", 2L);
        v.set("period", period);
        v.set("billstatus", "A");
        DynamicObject e = v.getDynamicObjectCollection("entries").addNew();
        e.set("account", account);
        e.set("debitlocal", new BigDecimal("30"));
        e.set("creditlocal", BigDecimal.ZERO);
        return DataStore.save(v)[0];
    }

    private static DynamicObject entry(DynamicObject v) {
        // Reads the entry back from the store, because the operations change the stored voucher
        // and not the caller's copy.
        return DataStore.get("gl_voucher", v.getPkValue()).getDynamicObjectCollection("entries").get(0);
    }

    @Test
    void adjustSetsTheMappedItemAndCancelClearsIt() {
        DynamicObject v = voucher(cash, 202L);
        assertTrue(run("cfadjust", "gl_voucher", v).isSuccess());
        assertEquals(50L, entry(v).getLong("suppcfitem.id"));
        // The debit of 30 becomes a supplementary amount of -30, so the sign is flipped relative
        // to the debit.
        assertEquals(0, new BigDecimal("-30").compareTo(entry(v).getBigDecimal("suppcfamount")));
        // Status "c" after adjusting, and "a" after cancelling below.
        assertEquals("c", DataStore.get("gl_voucher", v.getPkValue()).getString("suppstatus"));
        assertTrue(run("canceladjust", "gl_voucher", v).isSuccess());
        assertNull(entry(v).get("suppcfitem"));
        assertEquals("a", DataStore.get("gl_voucher", v.getPkValue()).getString("suppstatus"));
    }

    @Test
    void unmappedAccountsArchivedVouchersAndClosedPeriodsAreRefused() {
        // Other has no mapping row, so the refusal names the account by its name.
        String m = msgs(run("cfadjust", "gl_voucher", voucher(other, 202L)));
        assertTrue(m.contains("科目：Other，未设置补充资料"), m);
        DynamicObject archived = voucher(cash, 202L);
        // An aef_acelre record of type "1" that points at the voucher marks it as archived for the
        // cancel check.
        saved("aef_acelre", "billid", archived.getPkValue(), "type", "1");
        // The second voucher is in period 201, which is not the current period 202, so it gets the
        // period-closed message.
        m = msgs(run("canceladjust", "gl_voucher", archived, voucher(cash, 201L)));
        assertTrue(m.contains("凭证已归档，无法取消调整") && m.contains("当前期间已结账"), m);
    }
}
