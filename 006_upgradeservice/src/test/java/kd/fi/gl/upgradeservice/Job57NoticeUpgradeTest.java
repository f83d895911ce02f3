/*
 * Exercises the job-57 upgrades of account and cash-flow notices, their check logs and relations,
 * and reciprocal records on the "fi" route. NoticeUpgradeService and NoticeCheckLogUpgradeService
 * run through afterExecuteSqlWithResult; the other services run through
 * beforeExecuteSqlWithResult. Each test seeds rows, runs one service, and compares
 * UpgradeTables.rows output given as colon-joined values. Failure tests either pre-occupy an id
 * the service will generate or rename a table, and they rename it back in finally so later tests
 * find it.
 */
package kd.fi.gl.upgradeservice;

import static kd.fi.gl.upgradeservice.UpgradeTables.clear;
import static kd.fi.gl.upgradeservice.UpgradeTables.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.standin.DataStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 57: upgrades of notices (check logs, their relations) and reciprocal records. */
class Job57NoticeUpgradeTest {
    /**
     * Route shared by all seeding and reading SQL in this class.
     */
    private static final DBRoute FI = DBRoute.of("fi");

    @BeforeEach
    void clean() {
        DataStore.reset(); // new ids start again from the same counter value
        clear("t_gl_acnotice", "t_gl_cfnotice", "t_gl_acnotice_checklog", "t_gl_cfnotice_checklog",
                "t_gl_acnotice_relation", "t_gl_cfnotice_relation", "t_gl_acnotice_logentry", "t_gl_cfnotice_logentry",
                "t_gl_acnotice_oplogentry", "t_gl_cfnotice_oplogentry", "t_gl_acccurrent", "t_gl_voucher", "t_gl_voucherentry");
    }

    /**
     * Runs the notice upgrade through its after-SQL hook, which is the hook these tests depend on.
     */
    private static UpgradeResult runNoticeUpgrade() {
        return new NoticeUpgradeService().afterExecuteSqlWithResult("1", "1", "fi", "x.sql");
    }

    @Test
    void noticesWithBothEntriesGetACheckLogOnce() {
        // Notice 2 has peer 0; notices 1 and 3 point at each other's entries; notice 4's pair
        // 31-41 is already logged by row 9.
        DB.execute(FI, "insert into t_gl_acnotice (fid, fvoucherid, fvoucherentryid, fpeerentryid) values (1, 100, 11, 21),"
                + " (2, 100, 12, 0), (3, 200, 21, 11), (4, 300, 31, 41)");
        DB.execute(FI, "insert into t_gl_acnotice_checklog (fid, fentryid, fopentryid) values (9, 41, 31)");
        DB.execute(FI, "insert into t_gl_cfnotice (fid, fvoucherid, fvoucherentryid, fpeerentryid) values (5, 500, 51, 61)");
        assertTrue(runNoticeUpgrade().isSuccess());
        // 11 and 21 each get a log (neither was logged before the run), 12 has no peer, 31 is logged already
        assertEquals(Arrays.asList("11:100:21", "21:200:11", "41:0:31"),
                rows("select fentryid, fvoucherid, fopentryid from t_gl_acnotice_checklog order by fentryid"));
        // A cash-flow notice gets its log in its own table, with the same entry, voucher and peer
        // layout.
        assertEquals(Arrays.asList("51:500:61"), rows("select fentryid, fvoucherid, fopentryid from t_gl_cfnotice_checklog"));
        assertTrue(runNoticeUpgrade().isSuccess());
        // The second run should add nothing, so the three rows from the first run remain.
        assertEquals(3, rows("select fid from t_gl_acnotice_checklog").size());
    }

    @Test
    void aFailureOnTheCashflowNoticesRollsBackBoth() {
        DB.execute(FI, "insert into t_gl_acnotice (fid, fvoucherid, fvoucherentryid, fpeerentryid) values (1, 100, 11, 21)");
        DB.execute(FI, "insert into t_gl_cfnotice (fid, fvoucherid, fvoucherentryid, fpeerentryid) values (5, 500, 51, 61)");
        long taken = DataStore.newId() + 1; // the id the cash-flow log will get, already used
        // Restarts the id counter, so the run reuses the ids predicted above; the first goes to
        // the account log and the second (taken) to the cash-flow log.
        DataStore.reset();
        DB.execute(FI, "insert into t_gl_cfnotice_checklog (fid, fentryid, fopentryid) values (?, 1, 2)", new Object[] {taken});
        UpgradeResult result = runNoticeUpgrade();
        assertFalse(result.isSuccess());
        // The error has to name the table whose insert collided.
        assertTrue(result.getErrorInfo().contains("t_gl_cfnotice_checklog"), result.getErrorInfo());
        // The account log written before the collision must not remain.
        assertTrue(rows("select fid from t_gl_acnotice_checklog").isEmpty());
    }

    @Test
    void oldCheckLogsChainedBySharedEntriesBecomeOneRelation() {
        // Rows are {id, voucher, entry, peer entry, local-check flag, update mark}; log 5 is
        // marked '1' as already migrated, and log 4 has a null flag.
        DB.execute(FI, "insert into t_gl_acnotice_checklog (fid, fvoucherid, fentryid, fopentryid, floccheck, fisupdate) values"
                + " (1, 100, 11, 21, false, null), (2, 200, 21, 11, false, '0'), (3, 100, 12, 21, true, '0'),"
                + " (4, 300, 31, 41, null, null), (5, 400, 51, 61, true, '1')");
        UpgradeResult result = new NoticeCheckLogUpgradeService().afterExecuteSqlWithResult("1", "1", "fi", "x.sql");
        assertTrue(result.isSuccess(), result.getErrorInfo());
        // 11-21, 21-11 (done already) and 12-21 form one relation; 31-41 (null flag) another; 51-61 was migrated before
        assertEquals(Arrays.asList("FALSE", "TRUE"), rows("select floccheck from t_gl_acnotice_relation order by floccheck"));
        List<String> sides = rows("select r.floccheck, e.fvchentryid, e.fvoucherid from t_gl_acnotice_logentry e"
                + " join t_gl_acnotice_relation r on r.fid = e.fid order by e.fvchentryid");
        // The merged 11-21-12 relation is TRUE although two of its three logs are false, and the
        // null flag of 31-41 becomes FALSE.
        assertEquals(Arrays.asList("TRUE:11:100", "TRUE:12:100", "FALSE:31:300"), sides);
        // A peer side takes its voucher from the log whose own entry it is: 21 gets 200 from log
        // 2, and 41 gets 0 because no log has entry 41.
        assertEquals(Arrays.asList("TRUE:21:200", "FALSE:41:0"), rows("select r.floccheck, e.fopvchentryid, e.fopvoucherid"
                + " from t_gl_acnotice_oplogentry e join t_gl_acnotice_relation r on r.fid = e.fid order by e.fopvchentryid"));
        // After the run, every log is marked '1', including the ones that were null or '0'.
        assertEquals(Arrays.asList("1"), rows("select distinct fisupdate from t_gl_acnotice_checklog"));
    }

    @Test
    void aFailedCheckLogMigrationOfCashflowNoticesFailsTheRunAndKeepsTheAccountLogsUnmigrated() {
        DB.execute(FI, "insert into t_gl_acnotice_checklog (fid, fvoucherid, fentryid, fopentryid, floccheck) values (1, 100, 11, 21, true)");
        DB.execute(FI, "insert into t_gl_cfnotice_checklog (fid, fvoucherid, fentryid, fopentryid, floccheck) values (2, 500, 51, 61, true)");
        // Renaming the cash-flow relation table makes that part of the migration fail.
        DB.execute(FI, "alter table t_gl_cfnotice_relation rename to t_gl_cfnotice_relation_off");
        try {
            // This failure is thrown out of the service, not returned as a failed result.
            org.junit.jupiter.api.Assertions.assertThrows(RuntimeException.class,
                    () -> new NoticeCheckLogUpgradeService().afterExecuteSqlWithResult("1", "1", "fi", "x.sql"));
        } finally {
            DB.execute(FI, "alter table t_gl_cfnotice_relation_off rename to t_gl_cfnotice_relation");
        }
        assertTrue(rows("select fid from t_gl_acnotice_relation").isEmpty());
        // The account log's update mark stays null, so it is still eligible for migration.
        assertEquals(Arrays.asList("null"), rows("select fisupdate from t_gl_acnotice_checklog"));
    }

    /** Assist group 5: text dimension Memo with value north. */
    private static void memoGroup() {
        kd.bos.dataentity.entity.DynamicObject type = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bd_asstacttype");
        // Value type 3 together with the name Memo makes the expected text "Memo:north", that is,
        // type name and value joined by a colon.
        type.set("flexfield", "f0009");
        type.set("name", "Memo");
        type.set("valuetype", "3");
        kd.bos.dataentity.entity.DynamicObject grp = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("gl_assist");
        grp.set("id", 5L);
        grp.set("assvals", "{\"f0009\":\"north\"}");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[] {type, grp});
    }

    @Test
    void noticesWithoutAssistTextTakeTheTextOfTheirEntrysAssistGroup() {
        memoGroup();
        DB.execute(FI, "insert into t_gl_voucherentry (fentryid, fid, fassgrpid) values (11, 1, 5), (12, 1, 5)");
        // Notice 2 already has text and keeps it, and notice 3's entry 99 does not exist, so it
        // stays null.
        DB.execute(FI, "insert into t_gl_acnotice (fid, fvoucherentryid, fassgrp) values (1, 11, null), (2, 12, 'kept'), (3, 99, null)");
        UpgradeResult result = new NoticeFieldUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
        assertTrue(result.isSuccess(), result.getErrorInfo());
        assertEquals(Arrays.asList("1:Memo:north", "2:kept", "3:null"), rows("select fid, fassgrp from t_gl_acnotice order by fid"));
    }

    @Test
    void aFullBatchOfNoticesThatHaveTheirTextAlreadyDoesNotEndTheRun() {
        memoGroup();
        DB.execute(FI, "insert into t_gl_voucherentry (fentryid, fid, fassgrpid) values (11, 1, 5), (12, 1, 5)");
        List<Object[]> filled = new ArrayList<>();
        // Fills 3000 notices that already have text, so a large run of rows with nothing to update
        // comes before the one that needs it.
        for (long id = 1; id <= 3000; id++) {
            filled.add(new Object[] {id, 11L, "done"});
        }
        DB.executeBatch(FI, "insert into t_gl_acnotice (fid, fvoucherentryid, fassgrp) values (?, ?, ?)", filled);
        DB.execute(FI, "insert into t_gl_acnotice (fid, fvoucherentryid) values (3001, 12)");
        assertTrue(new NoticeFieldUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql").isSuccess());
        // Notice 3001, which follows all the filled rows, must still receive its text.
        assertEquals(Arrays.asList("Memo:north"), rows("select fassgrp from t_gl_acnotice where fid = 3001"));
    }

    @Test
    void reciprocalRecordsTakeCreatorAndDirectionOfTheirVoucherEntry() {
        DB.execute(FI, "insert into t_gl_voucher (fid, fcreatorid) values (1, 77)");
        DB.execute(FI, "insert into t_gl_voucherentry (fentryid, fid, fentrydc) values (11, 1, '-1')");
        // Record 2 points at a missing entry, so it should keep its creator 5 and direction '1'.
        DB.execute(FI, "insert into t_gl_acccurrent (fid, fvchentryid, fcreatorid, fentrydc) values (1, 11, 0, '1'), (2, 99, 5, '1')");
        assertTrue(new GLAcccurrentUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql").isSuccess());
        assertEquals(Arrays.asList("1:77:-1", "2:5:1"), rows("select fid, fcreatorid, fentrydc from t_gl_acccurrent order by fid"));
    }

    @Test
    void noticesTakeTheirEntrysSummaryAndTheirPeersSummary() {
        DB.execute(FI, "insert into t_gl_voucherentry (fentryid, fid, fdescription) values (11, 1, 'pay'), (12, 1, ''), (21, 2, 'receive'),"
                + " (31, 3, 'alone'), (13, 1, 'cf')");
        // Notice 3's entry has an empty description, and the expected result shows that an empty
        // summary does not overwrite 'old'.
        DB.execute(FI, "insert into t_gl_acnotice (fid, fvoucherentryid, fdesc) values (1, 11, null), (2, 11, null), (3, 12, 'old'),"
                + " (4, 21, null), (5, 31, null)");
        DB.execute(FI, "insert into t_gl_cfnotice (fid, fvoucherentryid) values (6, 13)");
        assertTrue(new NoticeDescUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql").isSuccess());
        assertEquals(Arrays.asList("1:pay", "2:pay", "3:old", "4:receive", "5:alone"), rows("select fid, fdesc from t_gl_acnotice order by fid"));
        assertEquals(Arrays.asList("cf"), rows("select fdesc from t_gl_cfnotice"));
        // relation 1 joins 11 and 21; relation 2 has no peer side and is skipped
        DB.execute(FI, "insert into t_gl_acnotice_relation (fid) values (1), (2)");
        DB.execute(FI, "insert into t_gl_acnotice_logentry (fentryid, fid, fvchentryid) values (1, 1, 11), (2, 2, 31)");
        DB.execute(FI, "insert into t_gl_acnotice_oplogentry (fentryid, fid, fopvchentryid) values (1, 1, 21)");
        assertTrue(new NoticeOpdescUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql").isSuccess());
        // The notices on entry 11 take 21's 'receive', notice 4 takes 11's 'pay', and notices 3
        // and 5 stay null because their entries have no peer side.
        assertEquals(Arrays.asList("1:receive", "2:receive", "3:null", "4:pay", "5:null"), rows("select fid, fpeerdesc from t_gl_acnotice order by fid"));
    }

    @Test
    void aCashflowNoticeFailureIsReportedEvenWhenTheAccountNoticesSucceed() {
        DB.execute(FI, "insert into t_gl_voucherentry (fentryid, fid, fdescription) values (11, 1, 'pay')");
        DB.execute(FI, "insert into t_gl_acnotice (fid, fvoucherentryid) values (1, 11)");
        // Removes the cash-flow notice table so that only the cash-flow half of the run fails.
        DB.execute(FI, "alter table t_gl_cfnotice rename to t_gl_cfnotice_off");
        try {
            UpgradeResult result = new NoticeDescUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
            assertFalse(result.isSuccess());
            // The error text starts with the cash-flow entity name and a colon.
            assertTrue(result.getErrorInfo().startsWith("gl_cfnotice:"), result.getErrorInfo());
        } finally {
            DB.execute(FI, "alter table t_gl_cfnotice_off rename to t_gl_cfnotice");
        }
        // The account notice keeps its new summary despite the reported failure.
        assertEquals(Arrays.asList("1:pay"), rows("select fid, fdesc from t_gl_acnotice"));
    }
}
