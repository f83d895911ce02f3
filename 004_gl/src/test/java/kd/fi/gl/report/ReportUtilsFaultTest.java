/*
 * Checks that the acctage formula, dispatched through ReClassBalanceServiceImpl.dipatchCal, reads
 * account table 901 for a period that lies before every account table version. The book's current
 * table is 903. Version rows lead from 901 to 902 and from 902 to 903, at enable periods 20240005
 * and 20240007; both compare after the saved period id 20240003. The table actually used is only
 * visible in what the service prints, so the test captures standard output and searches it.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.cache.ThreadCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import kd.fi.gl.service.ReClassBalanceServiceImpl;
import org.junit.jupiter.api.Test;

/** Job 49: an aging formula dated before every account table version reads the oldest table. */
class ReportUtilsFaultTest {

    /**
     * Same field-name/value pairing as the other helpers; an odd-length fv throws on the unpaired
     * name.
     */
    private static DynamicObject save(String entity, Object... fv) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fv.length; i += 2) {
            obj.set((String) fv[i], fv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    @Test
    void beforeAllVersionsTheOldestTableIsUsed() throws Exception {
        // DataStore and ThreadCache are both cleared so that rows or cached lookups from earlier
        // tests cannot decide which table is read.
        DataStore.reset();
        ThreadCache.clear();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Object org = save("bos_org", "number", "O1").getPkValue();
        Object bt = save("bd_accountbookstype", "number", "BT", "accounttype", "1").getPkValue();
        save("bd_period", "id", 20240003L, "periodtype", 9L, "periodyear", 2024, "periodnumber", 3, "number", "202403",
                "isadjustperiod", false, "begindate", f.parse("2024-03-01"), "enddate", f.parse("2024-03-31"));
        save("gl_accountbook", "org", org, "bookstype", bt, "accounttable", 903L, "periodtype", 9L, "curperiod", 20240003L);
        save("gl_book_version", "org", org, "booktype", bt, "oldaccttab", 901L, "accounttable", 902L, "enableperiod", 20240005L);
        save("gl_book_version", "org", org, "booktype", bt, "oldaccttab", 902L, "accounttable", 903L, "enableperiod", 20240007L);
        // The request names the acctage formula, its common year, period and org, and one key k1
        // whose argument list refers to org O1, book type BT and account 1001.
        String param = "{\"formulaName\":\"acctage\",\"commParam\":{\"fy\":2024,\"period\":3,\"org\":\"O1\"},"
                + "\"param\":{\"k1\":[\"O1\",\"BT\",\"1001\",\"\",\"\",\"0\",\"0\",\"0\",\"2024-03-15\",\"0\"]}}";
        // Standard output goes into log with auto-flush. The finally block restores it even if
        // dipatchCal throws, so later tests print normally.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            new ReClassBalanceServiceImpl().dipatchCal("acctage", param);
        } catch (RuntimeException ignored) {
            // only the table the batch was read with matters here
        } finally {
            System.setOut(out);
        }
        // The trailing comma keeps a longer id that merely starts with 901 from matching.
        assertTrue(log.toString().contains("accounttable:901,"), log.toString());
    }
}
