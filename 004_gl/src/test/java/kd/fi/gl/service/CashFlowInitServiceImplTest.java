package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.standin.DataStore;
import kd.bos.standin.OperationHost;

/** Job 18: ending cash-flow initialization for several orgs at once counts the books done and the refused. */
class CashFlowInitServiceImplTest {
    /** The operation's check as the metadata would give it: the book of org 2 is refused. */
    public static class RefuseOrg2 extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity e : dataEntities)
                if (e.getDataEntity().getLong("org_id") == 2L) addErrorMessage(e, "org 2 refused");
        }
    }

    @Test
    void batchInitCountsDoneAndRefusedBooks() {
        DataStore.reset();
        OperationHost.op("gl_endinit", "endinitcashflow").validators(RefuseOrg2.class);
        for (String entity : new String[] {"gl_accountbook", "gl_endinit"}) {   // gl_endinit: the books as the init operations see them
            Fixture.save(entity, "id", 1L, "org", 1L, "bookstype", 7L);
            Fixture.save(entity, "id", 2L, "org", 2L, "bookstype", 7L);
        }
        HashMap<String, Object> done = new CashFlowInitServiceImpl().batchInit("endinitcashflow", "1, 3", 7L);
        assertEquals(2, done.get("successcount"));   // org 3 has no book of the type: nothing to do
        assertEquals(0, done.get("faultcount"));
        HashMap<String, Object> refused = new CashFlowInitServiceImpl().batchInit("endinitcashflow", "1,2", 7L);
        assertEquals(1, refused.get("successcount"));
        assertEquals(1, refused.get("faultcount"));
        assertEquals("org 2 refused\n", refused.get("errormsg"));
        OperationHost.clear();
    }
}
