/*
 * Tests OpenedPeriodCloseChecker, which refuses when the org and book type have an opened period
 * earlier than the one being closed. openPeriod saves gl_openedperiod rows, and check runs the
 * checker with no dates. Each test uses orgs of its own, and another org's open periods are
 * ignored. The opened periods are cached after a check, so a period opened later is seen only
 * after GLUtil.removeOpenedPeriodCache clears that org and book type.
 */
package kd.fi.gl.closeperiod.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import kd.fi.gl.util.GLUtil;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 46: the close-period check that refuses while an earlier period of the book is still open. */
class OpenedPeriodCloseCheckerTest {

    private static final long BOOK_TYPE = 7L;

    @BeforeEach
    void clearStore() {
        DataStore.reset();
        // Without this, opened periods cached by an earlier test on the same thread would be read
        // again.
        ThreadCache.clear(); // each check runs in a request of its own
    }

    private static void openPeriod(long orgId, long periodId) {
        DynamicObject opened = BusinessDataServiceHelper.newDynamicObject("gl_openedperiod");
        opened.set("org", orgId);
        opened.set("booktype", BOOK_TYPE);
        opened.set("period", periodId);
        SaveServiceHelper.save(new DynamicObject[] {opened});
    }

    private static CheckResult check(long orgId, long periodId) {
        CheckContext context = new CheckContext(orgId, String.valueOf(BOOK_TYPE), periodId, null, null);
        return new OpenedPeriodCloseChecker().execute(context);
    }

    @Test
    void anEarlierOpenPeriodBlocksTheClose() {
        // 202401 is the earlier period here, so it blocks the close of 202402 even though 202402
        // is open too.
        openPeriod(1L, 202401L);
        openPeriod(1L, 202402L);
        CheckResult result = check(1L, 202402L);
        assertFalse(result.isSuccess());
        assertEquals("历史已经打开的期间必须要结账。", result.getMessages().get(0));
    }

    @Test
    void onlyTheClosingPeriodAndLaterOnesOpenPasses() {
        openPeriod(2L, 202402L);
        openPeriod(2L, 202403L);
        // Org 3's earlier open period does not affect org 2, whose open periods are 202402 and
        // later.
        openPeriod(3L, 202401L); // another org's open period does not count
        assertTrue(check(2L, 202402L).isSuccess());
    }

    @Test
    void aPeriodOpenedLaterInTheSameRequestIsSeenAfterTheCacheIsCleared() {
        openPeriod(4L, 202402L);
        // This first check caches the opened periods of org 4 and book type 7.
        assertTrue(check(4L, 202402L).isSuccess());
        openPeriod(4L, 202401L);
        // The row for 202401 saved after the first check is seen only once this cache entry is
        // removed.
        GLUtil.removeOpenedPeriodCache(4L, BOOK_TYPE);
        assertFalse(check(4L, 202402L).isSuccess());
    }
}
