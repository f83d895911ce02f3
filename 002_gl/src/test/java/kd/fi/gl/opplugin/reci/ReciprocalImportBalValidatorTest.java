/*
 * Checks that ReciprocalImportBalValidator, on its own, removes the existing initial balance rows
 * of the account being imported into reciprocal initialization. Rows of other accounts must
 * survive. The case sets up a book, a leaf reciprocal account and a second account, each with one
 * gl_initacccurrent row. It then runs "importbal" with the org, book type and period passed as
 * option variables.
 */
package kd.fi.gl.opplugin.reci;

import static kd.fi.gl.OpKit.msgs;
import static kd.fi.gl.OpKit.run;
import static kd.fi.gl.OpKit.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationHost;
import kd.fi.gl.OpKit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 23: importing balances into reciprocal initialization first drops the account's existing initial rows. */
class ReciprocalImportBalValidatorTest {

    @BeforeEach
    void setUp() {
        OpKit.reset();
    }

    @Test
    void importDropsTheAccountsExistingInitialRows() {
        // Only the validator is attached and persistence is NONE, so any row that disappears was
        // removed by the validator.
        OperationHost.op("gl_reci_importbal", "importbal").validators(ReciprocalImportBalValidator.class).persist(OperationHost.Persist.NONE);
        saved("bd_accounttable", "id", 5L);
        saved("gl_accountbook", "org", 1L, "bookstype", 2L, "curperiod", 202L, "accounttable", 5L, "basecurrency", 1L);
        // Account 9 is a leaf reciprocal account (accheck true) with direction "1". It is the one
        // being imported.
        DynamicObject acct = saved("bd_accountview", "id", 9L, "masterid", 9L, "number", "1122", "accheck", true, "isleaf", true, "dc", "1");
        saved("bd_period", "id", 202L);
        DynamicObject other = saved("bd_accountview", "id", 8L, "masterid", 8L, "number", "2202");
        saved("gl_initacccurrent", "org", 1L, "booktype", 2L, "account", acct);
        // This row belongs to account 8, which is not in the import, so it must still exist
        // afterwards.
        DynamicObject kept = saved("gl_initacccurrent", "org", 1L, "booktype", 2L, "account", other);
        DynamicObject row = DataStore.newObject("gl_reci_importbal");
        row.set("account", acct);
        OperateOption o = OperateOption.create();
        o.setVariableValue("org", "1");
        o.setVariableValue("bookstype", "2");
        // Period 202 matches the book's current period.
        o.setVariableValue("period", "202");
        OperationResult r = run("importbal", "gl_reci_importbal", o, row);
        assertTrue(r.isSuccess(), msgs(r));
        // Two rows were stored and one remains, so exactly the imported account's row was dropped.
        assertEquals(1, DataStore.all("gl_initacccurrent").size());
        assertNotNull(DataStore.get("gl_initacccurrent", kept.getPkValue()));
    }
}
