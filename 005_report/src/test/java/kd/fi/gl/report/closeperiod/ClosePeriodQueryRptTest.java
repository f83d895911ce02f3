/*
 * Tests the close-status report over three books. Orgs 1 and 3 have books of period type 5, and
 * org 4 has a book of type 6, which the period-type filter leaves out. A check result goes into
 * the periodClose distributed cache as a Base64-serialized map keyed "org_booktype". Each value
 * pairs pass or fail with the serialized check-item entries. The report turns that into status
 * values and child rows, and a second run shows the result is consumed.
 */
package kd.fi.gl.report.closeperiod;

import static kd.fi.gl.report.Rpt.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.standin.DataStore;
import kd.bos.standin.ReportHost;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.common.Tuple;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 45: the close-status report lists the books and, after a check, the failed checks under their book. */
class ClosePeriodQueryRptTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ThreadCache.clear();
        // Both cache keys are removed, so a result left by another test cannot show up as a status
        // here.
        CacheHelper.getDistributeCache(CacheModule.periodClose).remove("checkperiod");
        CacheHelper.getDistributeCache(CacheModule.periodClose).remove("closeresult");
        save("gl_accountbook", "org", 1L, "bookstype", 2L, "periodtype", 5L, "curperiod", 202401L);
        save("gl_accountbook", "org", 3L, "bookstype", 2L, "periodtype", 5L, "curperiod", 202402L);
        save("gl_accountbook", "org", 4L, "bookstype", 2L, "periodtype", 6L, "curperiod", 202402L);
    }

    private static List<Map<String, Object>> run() throws Throwable {
        // Filters on period type 5, so org 4's type-6 book is not listed.
        ReportQueryParam p = ReportHost.param("periodcloseorg", refs("bos_org", 1L, 3L, 4L), "periodtype", ref("bd_periodtype", 5L));
        return ReportHost.run(new ClosePeriodQueryRpt(), p);
    }

    @Test
    void failedCheckShowsItsItemsUnderTheBookOnce() throws Throwable {
        DynamicObjectCollection items = new DynamicObjectCollection();
        items.add(obj("bd_closecheckitem_entry", "checkitem", "init", "checkstate", "1"));
        items.add(obj("bd_closecheckitem_entry", "checkitem", "notices", "checkstate", "0", "message", "2 open"));
        Map<String, Tuple<Boolean, String>> check = new HashMap<>();
        // Org 1 with book type 2 passed; true comes with no item list.
        check.put("1_2", new Tuple<>(true, null));
        // Org 3 failed, and its check items travel with the result as a Base64 string.
        check.put("3_2", new Tuple<>(false, SerializationUtils.serializeToBase64(items)));
        CacheHelper.getDistributeCache(CacheModule.periodClose).put("checkperiod", SerializationUtils.serializeToBase64(check));

        List<Map<String, Object>> rows = run();
        // The two book rows come first, followed by the failed book's two item rows, whose org
        // column reads 0.
        assertEquals("1,3,0,0", col(rows, "org"));
        assertEquals("d,e,,", col(rows, "status"));
        assertEquals("0,1,0,0", col(rows, "isgroupnode"));
        assertEquals("notices,init", col(rows.subList(2, 4), "checkitem")); // failed items first
        // Both item rows carry org 3's book-row id as pid, which places them under that book in
        // the tree.
        assertEquals(rows.get(1).get("rowid") + "," + rows.get(1).get("rowid"), col(rows.subList(2, 4), "pid"));
        // the result is shown once: the next query has no status
        assertEquals("null,null", col(run(), "status"));
    }
}
