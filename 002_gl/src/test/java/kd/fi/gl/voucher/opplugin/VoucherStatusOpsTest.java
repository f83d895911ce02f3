/*
 * Checks the audit, un-audit and post plug-ins moving a voucher between statuses: B (submitted) to
 * C (audited) by audit, C back to B by un-audit, and posting only from C. All three use
 * persistence mode SAVE, so each status change is read back from the store.
 */
package kd.fi.gl.voucher.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationHost;
import static kd.fi.gl.OpKit.msgs;

import kd.fi.gl.OpKit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 4: audit, un-audit and post of vouchers through their operation plug-ins. */
class VoucherStatusOpsTest {

    @BeforeEach
    void setUp() {
        OpKit.reset();
        OperationHost.register("gl_voucher", "audit", VoucherAuditOp.class).persist(OperationHost.Persist.SAVE);
        OperationHost.register("gl_voucher", "unaudit", VoucherAntiAuditOp.class).persist(OperationHost.Persist.SAVE);
        OperationHost.register("gl_voucher", "post", VoucherPostOp.class).persist(OperationHost.Persist.SAVE);
    }

    /**
     * Saves a voucher for org 1 with number 0001 and the given status and posted flag, and returns
     * the caller's object.
     */
    private static DynamicObject voucher(String status, boolean posted) {
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        v.set("org_id", 1L);
        v.set("billno", "0001");
        v.set("billstatus", status);
        v.set("ispost", posted);
        SaveServiceHelper.save(new DynamicObject[] {v});
        return v;
    }

    /**
     * Runs one voucher through OperationHost with an empty option. It is defined here in place of
     * OpKit.run, which is not imported.
     */
    private static OperationResult run(String op, DynamicObject v) {
        return OperationHost.execute(op, "gl_voucher", new DynamicObject[] {v}, OperateOption.create());
    }

    private static DynamicObject stored(DynamicObject v) {
        return DataStore.get("gl_voucher", v.getPkValue());
    }

    @Test
    void auditPostAndUnAuditMoveTheVoucherThroughItsStatuses() {
        DynamicObject v = voucher("B", false);
        assertTrue(run("audit", v).isSuccess());
        assertEquals("C", stored(v).getString("billstatus"));
        // Post is run on the stored copy, because the audited status exists only in the store.
        assertTrue(run("post", stored(v)).isSuccess());
        assertTrue(stored(v).getBoolean("ispost"));
        OperationResult r = run("unaudit", stored(v));
        assertFalse(r.isSuccess());
        // A posted voucher cannot be un-audited, and the message says it is posted.
        assertTrue(msgs(r).contains("已过账"), msgs(r));
        // A separate audited but unposted voucher shows that un-audit returns it to B.
        DynamicObject u = voucher("C", false);
        assertTrue(run("unaudit", u).isSuccess());
        assertEquals("B", stored(u).getString("billstatus"));
    }

    @Test
    void auditAndPostRefuseVouchersInTheWrongState() {
        DynamicObject saved = voucher("A", false);
        DynamicObject marked = voucher("B", false);
        // The error mark is set only on the object passed to the operations, not saved first, so
        // the audit reads it from that object.
        marked.set("errorstatus", "1");
        OperationResult r = run("audit", saved);
        assertTrue(msgs(r).contains("只有已提交的凭证才能审核"), msgs(r));
        r = run("audit", marked);
        assertTrue(msgs(r).contains("标记为错误"), msgs(r));
        // A refused audit leaves the stored status unchanged for both vouchers.
        assertEquals("B", stored(marked).getString("billstatus"));
        assertEquals("A", stored(saved).getString("billstatus"));
        r = run("post", marked);
        // marked is still in B, so post refuses it because it is not audited.
        assertTrue(msgs(r).contains("只有已审核的凭证才能过账"), msgs(r));
        assertFalse(stored(marked).getBoolean("ispost"));
    }
}
