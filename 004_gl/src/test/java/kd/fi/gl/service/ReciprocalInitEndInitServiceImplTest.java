package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import kd.bos.standin.DataStore;
import org.junit.jupiter.api.Test;

/** Ending reciprocal init: a task that fails without validation text must not be reported as a success. */
class ReciprocalInitEndInitServiceImplTest {

    @Test
    void aFailedTaskIsNotReportedAsSuccess() {
        DataStore.reset();
        Fixture.save("gl_accountbook", "id", 1L, "org", 1L, "bookstype", 2L, "accounttable", 3L, "curperiod", 5L,
            "isendinit", true);
        // no balance direction (dc): the balance check of the ended book throws inside the task
        Fixture.save("bd_accountview", "id", 11L, "masterid", 11L, "accounttable", 3L, "isleaf", true,
            "accheck", true, "number", "1122", "name", "AR", "startdate", new Date(0L), "parent", 0L);
        String out = new ReciprocalInitEndInitServiceImpl()
            .initCurrentBalance("[{\"bookId\":\"1\",\"accountTable\":\"3\"}]");
        assertTrue(out.contains("\"isSuccess\":false"), out);
    }
}
