/*
 * Checks voucher cancel, un-cancel and reversal. Cancel and un-cancel are hooked as validators
 * with a target billstatus of D and A. Reversal runs VoucherAgainstOp, which saves a negative
 * voucher and a gl_reverserelation row linking it to the source. Book 100 is in period 202. Period
 * 201 ends at the epoch and counts as closed, and period 112 from an earlier year drives the
 * cross-year case.
 */
package kd.fi.gl.voucher.validate;

import static kd.fi.gl.OpKit.msgs;
import static kd.fi.gl.OpKit.run;
import static kd.fi.gl.OpKit.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationHost;
import kd.fi.gl.OpKit;
import kd.fi.gl.voucher.opplugin.VoucherAgainstOp;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 5: cancel, un-cancel and reversal of vouchers. */
class VoucherCancelAgainstTest {

    private DynamicObject p201;
    private DynamicObject p202;
    private DynamicObject book;

    @BeforeEach
    void setUp() {
        OpKit.reset();
        // Period 201 ends at the epoch, so a voucher dated in it lies in a closed period.
        p201 = saved("bd_period", "id", 201L, "periodyear", 2026, "name", "2026-01", "begindate", new Date(0), "enddate", new Date(0));
        p202 = saved("bd_period", "id", 202L, "periodyear", 2026, "name", "2026-02", "begindate", new Date(0), "enddate", new Date(4102444800000L));
        book = saved("gl_accountbook", "id", 100L, "org_id", 1L, "booktype_id", 2L, "curperiod", p202, "enable", "1");
        // Vouchers that pass the cancel check are given billstatus D, and vouchers that pass
        // un-cancel are given A.
        OperationHost.op("gl_voucher", "cancel").validators(VoucherCancelValidator.class).status("billstatus", "D");
        OperationHost.op("gl_voucher", "uncancel").validators(VoucherAntiCancelValidator.class).status("billstatus", "A");
    }

    /**
     * Saves voucher 0007 for org 1 and book type 2 on book 100, with today's dates and the given
     * status and period.
     */
    private DynamicObject voucher(String status, DynamicObject period) {
        return saved("gl_voucher", "org_id", 1L, "booktype_id", 2L, "book", book, "period", period, "billno", "0007",
                "billstatus", status, "bizdate", new Date(), "bookeddate", new Date());
    }

    /**
     * Reads the stored status, because the operations update the store and not the caller's
     * object.
     */
    private static String status(DynamicObject v) {
        return DataStore.get("gl_voucher", v.getPkValue()).getString("billstatus");
    }

    @Test
    void cancelTakesASubmittedVoucherAndUnCancelRestoresIt() {
        DynamicObject v = voucher("B", p202);
        assertTrue(run("cancel", "gl_voucher", v).isSuccess());
        assertEquals("D", status(v));
        // The stored copy, now in D, is passed, so un-cancel sees the cancelled status.
        assertTrue(run("uncancel", "gl_voucher", DataStore.get("gl_voucher", v.getPkValue())).isSuccess());
        assertEquals("A", status(v));
    }

    @Test
    void cancelAndUnCancelRefuseWrongStatusClosedPeriodAndWrittenOffVouchers() {
        DynamicObject audited = voucher("C", p202);
        DynamicObject closed = voucher("B", p201);
        DynamicObject reci = voucher("B", p202);
        // A gl_acccurrent row with status "1" that points at this voucher marks it as written off.
        saved("gl_acccurrent", "voucherid", reci.getPkValue(), "status", "1");
        // audited is in the wrong status, closed is in period 201 and reci is written off. The
        // three refusals are reported together.
        OperationResult r = run("cancel", "gl_voucher", audited, closed, reci);
        assertFalse(r.isSuccess());
        String m = msgs(r);
        assertTrue(m.contains("已提交凭证才允许作废") && m.contains("已经结账") && m.contains("已核销的凭证不能作废"), m);
        assertEquals("C", status(audited));
        // audited was never cancelled (status C), so un-cancel refuses it.
        m = msgs(run("uncancel", "gl_voucher", audited));
        assertTrue(m.contains("作废凭证才允许生效"), m);
    }

    @Test
    void reversalSavesARedVoucherOnlyForAPostedOne() {
        OperationHost.register("gl_voucher", "against", VoucherAgainstOp.class);
        DynamicObjectType type = DataStore.type("gl_voucher");
        // The voucher type gains a sourcesys reference and an edescription entry field before the
        // reversal runs.
        type.addProperty(new BasedataProp("sourcesys", DataStore.type("bos_devportal_bizapp")));
        ((EntryProp) type.registerCollection("entries")).getDynamicCollectionItemPropertyType().addProperty(new TextAreaProp("edescription"));
        // Audited voucher with a 100 debit row and a 100 credit row, both on account 1001.
        DynamicObject v = voucher("C", p202);
        DynamicObject acct = saved("bd_accountview", "id", 9L, "number", "1001");
        DynamicObjectCollection entries = v.getDynamicObjectCollection("entries");
        DynamicObject e1 = entries.addNew();
        e1.set("account", acct);
        e1.set("debitlocal", new BigDecimal("100"));
        e1.set("debitori", new BigDecimal("100"));
        DynamicObject e2 = entries.addNew();
        e2.set("account", acct);
        e2.set("creditlocal", new BigDecimal("100"));
        e2.set("creditori", new BigDecimal("100"));
        DataStore.save(v);
        OperationResult r = run("against", "gl_voucher", v);
        // Not yet posted, so reversal is refused.
        assertTrue(msgs(r).contains("已过账凭证才能进行冲销"), msgs(r));
        v.set("ispost", true);
        DataStore.save(v);
        r = run("against", "gl_voucher", v);
        assertTrue(r.isSuccess(), msgs(r));
        List<DynamicObject> rel = DataStore.all("gl_reverserelation");
        assertEquals(1, rel.size());
        DynamicObject red = DataStore.get("gl_voucher", rel.get(0).get("targentity"));
        // The red voucher's first row carries -100, the source debit with its sign flipped.
        assertEquals(0, new BigDecimal("-100").compareTo(red.getDynamicObjectCollection("entries").get(0).getBigDecimal("debitlocal")));
        assertTrue(red.getBoolean("isreverse"));
        // The source is now fully reversed, so a second reversal finds no unreversed amount. The
        // relation count stays at 1.
        r = run("against", "gl_voucher", v);
        assertTrue(msgs(r).contains("未冲销金额为零或为负"), msgs(r));
        assertEquals(1, DataStore.all("gl_reverserelation").size());
    }

    @Test
    void reversalOfAnEarlierYearsVoucherIsRefusedOnlyWhenItHasProfitAndLossEntries() {
        OperationHost.register("gl_voucher", "against", VoucherAgainstOp.class);
        DynamicObjectType type = DataStore.type("gl_voucher");
        type.addProperty(new BasedataProp("sourcesys", DataStore.type("bos_devportal_bizapp")));
        ((EntryProp) type.registerCollection("entries")).getDynamicCollectionItemPropertyType().addProperty(new TextAreaProp("edescription"));
        // Period 112 belongs to an earlier year than the book's current period.
        DynamicObject lastYear = saved("bd_period", "id", 112L, "periodyear", 2025, "name", "2025-12", "begindate", new Date(0), "enddate", new Date(0));
        DynamicObject[] vouchers = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            // For i = 0 the account 6001 has account type "4", and for i = 1 the account 1002 has
            // type "1". Only the first voucher is refused, so type "4" is the kind treated as
            // profit and loss.
            DynamicObject acct = saved("bd_accountview", "id", 20L + i, "number", i == 0 ? "6001" : "1002",
                    "accounttype", saved("bd_accounttype", "id", 40L + i, "accounttype", i == 0 ? "4" : "1"));
            vouchers[i] = voucher("C", lastYear);
            vouchers[i].set("ispost", true);
            // Each voucher gets one debit row and one credit row of 50 on its account.
            for (String f : new String[] {"debit", "credit"}) {
                DynamicObject e = vouchers[i].getDynamicObjectCollection("entries").addNew();
                e.set("account", acct);
                e.set(f + "local", new BigDecimal("50"));
                e.set(f + "ori", new BigDecimal("50"));
            }
            DataStore.save(vouchers[i]);
        }
        // Both vouchers are reversed in one run, so the refusal of one does not stop the other.
        OperationResult r = run("against", "gl_voucher", vouchers);
        assertTrue(msgs(r).contains("损益类科目不允许跨年冲销"), msgs(r));
        List<DynamicObject> rel = DataStore.all("gl_reverserelation");
        assertEquals(1, rel.size());
        // The single relation comes from the voucher whose account is type "1".
        assertEquals(vouchers[1].getPkValue(), rel.get(0).get("srcentity"));
    }
}
