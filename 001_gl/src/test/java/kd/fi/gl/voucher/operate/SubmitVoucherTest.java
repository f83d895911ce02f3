/*
 * Checks when the submit operation splits its vouchers into batches, using one saved voucher with
 * three entries. The entry threshold is read from the system property
 * fi.gl.voucher.operate.entrycount.threshold: without it three entries need no split, and at 2
 * they do.
 */
package kd.fi.gl.voucher.operate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;

/** Job 3: the voucher submit operation sends the vouchers in batches once their entries pass the threshold. */
class SubmitVoucherTest {
    @Test
    void splitsBatchesOverEntryThreshold() {
        DataStore.reset();
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        for (int i = 0; i < 3; i++) v.getDynamicObjectCollection("entries").addNew().set("seq", i + 1);
        SaveServiceHelper.save(new DynamicObject[] {v});
        SubmitVoucher op = new SubmitVoucher();
        op.setOperateKey("submit");
        op.setEntityId("gl_voucher");
        op.setOperateIds(Arrays.asList(v.getPkValue()));
        assertFalse(op.needSplitBatch());
        // The property is process-wide, so it is cleared in finally to keep other tests on the
        // default threshold.
        System.setProperty("fi.gl.voucher.operate.entrycount.threshold", "2");
        try {
            assertTrue(op.needSplitBatch());
        } finally {
            System.clearProperty("fi.gl.voucher.operate.entrycount.threshold");
        }
    }
}
