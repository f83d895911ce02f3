/*
 * Tests AcccurrentTransferServiceImpl.disableCheck for org 1, a date, and a table reference built
 * on table 3 that pairs account 41 with 31. Account 41's masterid is 40, and org 1 has two
 * gl_acccurrent records on account 40, with status "1" and "0". The first check passes. After a
 * gl_reciprocal_log row points its writeoffentry at the status-"1" record, the same call fails
 * with a fixed message. That single log row is the only difference between the two calls.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.accountref.AccountRef;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.CheckResult;
import kd.bos.standin.DataStore;
import org.junit.jupiter.api.Test;

/** Job 37: reciprocal data may not be switched back once later write-offs used the new accounts. */
class AcccurrentTransferServiceImplTest {

    @Test
    void aWrittenOffRecordOnANewAccountBlocksTheReversal() throws Exception {
        DataStore.reset();
        Date date = new SimpleDateFormat("yyyy-MM-dd").parse("2024-04-10");
        Fixture.save("bd_accountview", "id", 41L, "masterid", 40L);
        DynamicObject record = Fixture.save("gl_acccurrent", "org", 1L, "account", 40L, "status", "1");
        Fixture.save("gl_acccurrent", "org", 1L, "account", 40L, "status", "0");
        AccountRef accountRef = new AccountRef();
        accountRef.addAccountRef(41L, 31L, null);
        AccountTableRef ref = new AccountTableRef(3L, 3L, accountRef);
        AcccurrentTransferServiceImpl service = new AcccurrentTransferServiceImpl();
        // Without any reciprocal log row, the check passes.
        assertTrue(service.disableCheck(1L, date, ref).isSuccess());
        Fixture.save("gl_reciprocal_log", "writeoffentry", record.getPkValue());
        // The arguments are identical to the first call, so the new log row alone turns the result
        // into a failure.
        CheckResult result = service.disableCheck(1L, date, ref);
        assertFalse(result.isSuccess());
        assertEquals("存在未来期间已核销记录，不允许反启用。", result.getMessage());
    }
}
