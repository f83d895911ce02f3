/*
 * Tests voucher operations run through OperationHost: post and antipost, check and uncheck,
 * break-point check, period close and reopen, and persistence. setUp clears DataStore and
 * OperationHost and saves one audited, unposted voucher numbered "0001". Each test registers only
 * the services it runs. Outcomes are read through stored(), which fetches the row DataStore holds
 * for the voucher's key, so only saved changes are seen.
 */
package kd.fi.gl.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 4, 6 and 45: the voucher operation types the host runs for post, check, break-point check and period close. */
class VoucherOperationsTest {

    private DynamicObject voucher;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        OperationHost.clear();
        voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        voucher.set("billno", "0001");
        voucher.set("billstatus", "C");
        voucher.set("ispost", false);
        SaveServiceHelper.save(new DynamicObject[] {voucher});
    }

    /**
     * Runs one operation on a single object with a fresh OperateOption.
     */
    private OperationResult run(String opKey, String entity, DynamicObject obj) {
        return OperationHost.execute(opKey, entity, new DynamicObject[] {obj}, OperateOption.create());
    }

    /**
     * Reads the field from the row DataStore returns for the voucher's key. The last-but-one test
     * shows this row can differ from the test's own object.
     */
    private Object stored(String field) {
        return DataStore.get("gl_voucher", voucher.getPkValue()).get(field);
    }

    @Test
    void postAndAntiPostTurnThePostedFlag() {
        // Each operation is registered with the ispost value it should leave behind: true for
        // post, false for antipost.
        OperationHost.op("gl_voucher", "post").service(Post.class).status("ispost", true);
        OperationHost.op("gl_voucher", "antipost").service(AntiPost.class).status("ispost", false);
        assertTrue(run("post", "gl_voucher", voucher).isSuccess());
        assertEquals(true, stored("ispost"));
        // antipost runs on a freshly loaded voucher rather than the object post just ran on.
        assertTrue(run("antipost", "gl_voucher", BusinessDataServiceHelper.loadSingle(voucher.getPkValue(), "gl_voucher")).isSuccess());
        assertEquals(false, stored("ispost"));
    }

    @Test
    void checkSavesWhatThePlugInsSetOnTheVoucher() {
        // The entity gets the header table alias before check runs. The next test shows that
        // without a header table, check fails and names the entity.
        EntityMetadataCache.getDataEntityType("gl_voucher").setAlias("t_gl_voucher");
        OperationHost.op("gl_voucher", "check").service(VoucherCheck.class);
        // checkstatus is set on the object before the run, and the assertion only shows that check
        // saved that value.
        voucher.set("checkstatus", "1");
        assertTrue(run("check", "gl_voucher", voucher).isSuccess());
        assertEquals("1", stored("checkstatus"));
        OperationHost.op("gl_voucher", "uncheck").service(VoucherUnCheck.class);
        voucher.set("checkstatus", "0");
        assertTrue(run("uncheck", "gl_voucher", voucher).isSuccess());
        assertEquals("0", stored("checkstatus"));
    }

    @Test
    void checkRefusesAnEntityWithoutAHeaderTable() {
        // gl_nohead is registered without any alias. The run must fail, mention the entity in its
        // message and store nothing.
        OperationHost.op("gl_nohead", "check").service(VoucherCheck.class);
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("gl_nohead");
        obj.set("id", 5L);
        OperationResult result = run("check", "gl_nohead", obj);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("gl_nohead"), result.getMessage());
        assertTrue(DataStore.all("gl_nohead").isEmpty());
    }

    @Test
    void breakPointCheckAndPeriodCloseChangeNoVoucher() {
        OperationHost.op("gl_voucher", "checkbreakpoint").service(CheckBreakPoint.class);
        OperationHost.op("gl_voucher", "closeperiod").service(ClosePeriod.class);
        OperationHost.op("gl_voucher", "anticloseperiod").service(AntiClosePeriod.class);
        // billno is changed on the object but never saved. Each operation must succeed for one key
        // while the stored number stays "0001", so none of the three saves the voucher.
        voucher.set("billno", "0009");
        for (String op : new String[] {"checkbreakpoint", "closeperiod", "anticloseperiod"}) {
            OperationResult result = run(op, "gl_voucher", voucher);
            assertTrue(result.isSuccess(), op);
            assertEquals(1, result.getSuccessPkIds().size(), op);
            assertEquals("0001", stored("billno"), op);
        }
    }

    @Test
    void persistenceGivesNewVouchersAnIdAndStoresThemWithTheStoredOnes() {
        EntityMetadataCache.getDataEntityType("gl_voucher").setAlias("t_gl_voucher");
        OperationHost.op("gl_voucher", "persist").service(Persistence.class);
        // added has no id yet. persist must give it a non-zero id and store it, and it must also
        // store the changed number on the existing voucher.
        DynamicObject added = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        added.set("billno", "0002");
        voucher.set("billno", "0003");
        OperationResult result = OperationHost.execute("persist", "gl_voucher", new DynamicObject[] {voucher, added}, OperateOption.create());
        assertTrue(result.isSuccess(), result.getMessage());
        assertTrue(added.getLong("id") != 0L);
        assertEquals("0002", DataStore.get("gl_voucher", added.getPkValue()).getString("billno"));
        assertEquals("0003", stored("billno"));
    }
}
