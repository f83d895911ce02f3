/*
 * Tests AcctPullUpBalanceServiceImpl.update, which takes JSON listing an org, a book type and
 * groups of old/new account master ids. The test saves a gl_balance on OLD through Fixture and
 * inserts a raw t_gl_balance row with fid 9131203 on OLD. After update, exactly one t_gl_balance
 * row must be on NEW, and the reply must be a one-element list reporting success.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.standin.DataStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 49: balances of an old account are repointed to its new account, and the result says so. */
class AcctPullUpBalanceServiceImplTest {

    private static final long OLD = 9131201L;
    private static final long NEW = 9131202L;

    /**
     * Deletes every raw t_gl_balance row of either account after each test, whichever account the
     * rows ended on.
     */
    @AfterEach
    void cleanUp() {
        DB.execute(DBRoute.of("gl"), "delete from t_gl_balance where faccountid in (?, ?)", new Object[] {OLD, NEW});
    }

    @Test
    void balanceRowsMoveToTheNewAccountAndSuccessIsReported() {
        DataStore.reset();
        Fixture.save("gl_balance", "org", 1L, "booktype", 2L, "account", OLD);
        DB.execute(DBRoute.of("gl"), "insert into t_gl_balance (fid, forgid, fbooktypeid, fperiodid, faccountid) values (9131203, 1, 2, 20240001, ?)",
                new Object[] {OLD});
        String json = new AcctPullUpBalanceServiceImpl().update("{\"orgAndMasterIdLists\":[{\"orgId\":1,\"bookTypeId\":2,"
                + "\"masterIdGroups\":[{\"oldId\":" + OLD + ",\"newId\":" + NEW + "}]}]}");
        // String equality pins the exact JSON, including one result object per org entry.
        assertEquals("[{\"success\":true}]", json);
        long moved = DB.query(DBRoute.of("gl"), "select count(*) from t_gl_balance where faccountid = ?", new Object[] {NEW},
                rs -> rs.next() ? rs.getLong(1) : 0L);
        assertEquals(1L, moved);
    }
}
