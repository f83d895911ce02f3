/*
 * Tests the account-book upgrade services against rows written straight into the "fi" database
 * route and into the data store. Each test starts from a reset store and emptied tables. It
 * inserts book, voucher, period or org rows with plain SQL or by saving objects, runs the
 * before-SQL or after-SQL hook of one service, and reads the outcome back with SQL. The helpers
 * fix book type 2 for every book and voucher, so the tests vary only orgs, periods, ids and the
 * cash-flow init period.
 */
package kd.fi.gl.upgradeservice;

import static kd.fi.gl.upgradeservice.UpgradeTables.clear;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 55: upgrades of account books (cash-flow init period, year-profit account, number, organisations). */
class Job55AccountBookUpgradeTest {
    /**
     * Every insert and query in these tests goes through this route.
     */
    private static final DBRoute FI = DBRoute.of("fi");

    @BeforeEach
    void clean() {
        // Both the data store and the listed tables are emptied, because the services read from
        // both and rows left by another test would change their results.
        DataStore.reset();
        clear("t_bd_accountbooks", "t_gl_voucher", "t_gl_voucherentry", "t_gl_transplprogram",
                "t_bd_glrefaporgs", "t_bd_glrefcasorgs", "t_bd_accountingsys_bizorg", "t_bd_period", "t_bd_period_l",
                "t_bd_assetbookentry", "t_bd_policybookentry", "t_bd_costaccountentry", "t_bd_bookrelorgentry", "t_bd_bookrelorgentry_sub",
                "t_bd_bookrelbizentry", "t_bd_bookrelbizentry_sub");
    }

    private static void book(long id, long org, long startPeriod, long curPeriod, long cashInitPeriod) {
        // Every book gets book type 2. cashInitPeriod 0 means not yet set, and a non-zero value is
        // expected to be kept.
        DB.execute(FI, "insert into t_bd_accountbooks (fid, forgid, fbookstypeid, fstartperiodid, fcurperiodid, fcashinitperiodid)"
                + " values (?, ?, 2, ?, ?, ?)", new Object[] {id, org, startPeriod, curPeriod, cashInitPeriod});
    }

    private static void voucher(long id, long org, long period, long cfItem) {
        DB.execute(FI, "insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid) values (?, ?, 2, ?)", new Object[] {id, org, period});
        // The voucher's single entry reuses the voucher id as its entry id; a cash-flow item of 0
        // stands for an entry without one.
        DB.execute(FI, "insert into t_gl_voucherentry (fentryid, fid, fmaincfitemid) values (?, ?, ?)", new Object[] {id, id, cfItem});
    }

    /**
     * Reads the first column of each row as a long; JDBC getLong gives 0 for a SQL null.
     */
    private static List<Long> longs(String sql) {
        return DB.query(FI, sql, rs -> {
            List<Long> r = new ArrayList<>();
            while (rs.next()) {
                r.add(rs.getLong(1));
            }
            return r;
        });
    }

    /**
     * Most services here are run through their before-SQL hook; AccountBookUpgradeService and
     * AccountBookEntryUpgradeService are called on the after hook directly.
     */
    private static UpgradeResult run(kd.bos.service.upgrade.IUpgradeService s) {
        return s.beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
    }

    @Test
    void cashflowInitPeriodIsTheFirstPeriodWithACashflowVoucher() {
        // Book 1 of org 10 runs from 202401 to its current period 202406, with no cash-flow init
        // period yet.
        book(1L, 10L, 202401L, 202406L, 0L);
        voucher(101L, 10L, 202312L, 5L); // before the start period
        voucher(102L, 10L, 202402L, 0L); // no cash-flow item
        voucher(103L, 10L, 202403L, 5L);
        voucher(104L, 10L, 202405L, 5L);
        assertTrue(run(new CashflowInitPeriodUpgraedService()).isSuccess());
        // Voucher 101 is before the start and 102 has no item, so the first qualifying voucher is
        // 103 in 202403; the later 104 is not chosen.
        assertEquals(202403L, longs("select fcashinitperiodid from t_bd_accountbooks").get(0));
    }

    @Test
    void withoutVoucherAnInitialSheetGivesTheCurrentPeriodAndBooksAlreadySetStay() {
        book(1L, 10L, 202401L, 202406L, 0L); // undeleted initial sheet -> current period
        book(2L, 20L, 202401L, 202406L, 0L); // deleted sheet only -> nothing found, stays 0
        book(3L, 30L, 202401L, 202406L, 202402L); // already set
        voucher(101L, 30L, 202401L, 5L);
        book(4L, 40L, 202401L, 202402L, 0L); // cash-flow voucher only after the current period, no sheet
        voucher(102L, 40L, 202404L, 5L);
        // Each pair is (org, deleted flag): org 10 gets a live sheet and org 20 only a deleted
        // one.
        for (long[] s : new long[][] {{10L, 0L}, {20L, 1L}}) {
            DynamicObject sheet = BusinessDataServiceHelper.newDynamicObject("gl_initcashflow");
            sheet.set("org", s[0]);
            sheet.set("booktype", 2L);
            sheet.set("tabdelete", s[1] == 1L);
            SaveServiceHelper.save(new DynamicObject[] {sheet});
        }
        assertTrue(run(new CashflowInitPeriodUpgraedService()).isSuccess());
        // In fid order: book 1 takes its current period 202406 through its sheet, book 2 stays 0,
        // and book 3 keeps 202402 despite its 202401 voucher. Book 4 takes its voucher's 202404
        // even though that is after its current period 202402.
        assertEquals(java.util.Arrays.asList(202406L, 0L, 202402L, 202404L), longs("select fcashinitperiodid from t_bd_accountbooks order by fid"));
    }

    @Test
    void yearProfitAccountIsTheLargestOfTheBooksPrograms() {
        book(1L, 10L, 0L, 0L, 0L);
        book(2L, 20L, 0L, 0L, 0L);
        // Every book starts with account 7, so a book without matching programs shows that it is
        // left unchanged.
        DB.execute(FI, "update t_bd_accountbooks set fyearprofitacctid = 7");
        // Programs 1 and 2 have org 10 and fbookid 2, matching book 1 (org 10, book type 2).
        // Program 3's fbookid 9 matches no book.
        DB.execute(FI, "insert into t_gl_transplprogram (fid, forgid, fbookid, fyearprofitacct) values (1, 10, 2, 300), (2, 10, 2, 500), (3, 10, 9, 900)");
        UpgradeResult result = run(new YearProfitAcctUpgradeService());
        assertTrue(result.isSuccess());
        // Book 1 gets the larger of 300 and 500, and book 2 of org 20 keeps 7.
        assertEquals(java.util.Arrays.asList(500L, 7L), longs("select fyearprofitacctid from t_bd_accountbooks order by fid"));
    }

    @Test
    void blankBookNumberBecomesOrgAtBookType() {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "ORG1");
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bd_accountbookstype");
        type.set("number", "BT1");
        SaveServiceHelper.save(new DynamicObject[] {org, type});
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            DynamicObject b = BusinessDataServiceHelper.newDynamicObject("gl_accountbook");
            // The first book's number is a single space, which counts as blank; the second keeps
            // "KEEP".
            b.set("number", i == 0 ? " " : "KEEP");
            b.set("org", org);
            b.set("bookstype", type);
            SaveServiceHelper.save(new DynamicObject[] {b});
            ids[i] = b.getLong("id");
            // The table row gets the same id and number as the saved book, so the service sees the
            // book both in the store and in the table.
            DB.execute(FI, "insert into t_bd_accountbooks (fid, fnumber) values (?, ?)", new Object[] {ids[i], b.getString("number")});
        }
        UpgradeResult result = run(new AccountBookNumberUpgradeService());
        assertTrue(result.isSuccess(), result.getErrorInfo());
        // The blank number becomes the org number, "@" and the book type number; the non-blank one
        // is untouched.
        assertEquals(java.util.Arrays.asList("ORG1@BT1", "KEEP"), UpgradeTables.rows("select fnumber from t_bd_accountbooks order by fid"));
    }

    @Test
    void missingPayingAndReceivingOrgsAreAddedOnce() {
        book(1L, 10L, 0L, 0L, 0L);
        // Business orgs 21 and 22 belong to accounting org 10 (book 1); 31 belongs to org 99,
        // which has no book.
        DB.execute(FI, "insert into t_bd_accountingsys_bizorg (fbizorgid, fbizacctorgid) values (21, 10), (22, 10), (31, 99)");
        // Book 1's paying list already holds 21, and its receiving list already holds 10.
        DB.execute(FI, "insert into t_bd_glrefaporgs values (1, 1, 21)");
        DB.execute(FI, "insert into t_bd_glrefcasorgs values (2, 1, 10)");
        UpgradeResult result = new AccountBookUpgradeService().afterExecuteSqlWithResult("1", "1", "fi", "x.sql");
        assertTrue(result.isSuccess(), result.getErrorInfo());
        // Paying gains 10 and 22 without a second 21, and receiving keeps its single 10.
        assertEquals(java.util.Arrays.asList(10L, 21L, 22L), longs("select fbasedataid from t_bd_glrefaporgs where fid = 1 order by fbasedataid"));
        assertEquals(java.util.Arrays.asList(10L), longs("select fbasedataid from t_bd_glrefcasorgs where fid = 1"));
    }

    @Test
    void longPeriodIdsGetAZeroBeforeTheirLastThreeDigits() {
        // One 17-digit id and one 16-digit id; only the longer one is expected to change.
        for (long id : new long[] {12345678901234567L, 1234567890123456L}) {
            DynamicObject p = BusinessDataServiceHelper.newDynamicObject("bd_period");
            p.set("id", id);
            p.set("periodtype", 1234567890L);
            SaveServiceHelper.save(new DynamicObject[] {p});
            DB.execute(FI, "insert into t_bd_period (fid) values (?)", new Object[] {id});
            DB.execute(FI, "insert into t_bd_period_l (fid) values (?)", new Object[] {id});
        }
        UpgradeResult result = run(new PeriodIdDataUpgradeService());
        assertTrue(result.isSuccess(), result.getErrorInfo());
        // 12345678901234567 becomes 123456789012340567, with a 0 put before its last three digits
        // 567. The 16-digit id is unchanged and sorts first.
        List<Long> expected = java.util.Arrays.asList(1234567890123456L, 123456789012340567L);
        assertEquals(expected, longs("select fid from t_bd_period order by fid"));
        assertEquals(expected, longs("select fid from t_bd_period_l order by fid"));
    }

    @Test
    void aFailedInsertOfReceivingOrgsRollsBackThePayingOnes() {
        book(1L, 10L, 0L, 0L, 0L);
        DB.execute(FI, "insert into t_bd_glrefcasorgs values (?, 9, 9)", new Object[] {DataStore.newId() + 1}); // the id the new row gets
        // Resetting the store after taking an id is what lets the service's receiving-org row get
        // the key already used by the row above, so that insert fails.
        DataStore.reset();
        UpgradeResult result = new AccountBookUpgradeService().afterExecuteSqlWithResult("1", "1", "fi", "x.sql");
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("t_bd_glrefcasorgs"), result.getErrorInfo());
        // The paying-org rows written earlier in the same run are gone as well, so both inserts
        // are undone together.
        assertTrue(longs("select fpkid from t_bd_glrefaporgs").isEmpty());
    }

    @Test
    void periodsStartAtTheStartOfTheirDayAdjustingOnesAtItsEndAndAllEndAtItsEnd() {
        // Noon is used so both the start-of-day and the end-of-day shifts are visible in the
        // stored dates.
        java.sql.Timestamp noon = java.sql.Timestamp.valueOf("2024-01-31 12:30:00");
        DynamicObject outline = BusinessDataServiceHelper.newDynamicObject("bd_periodoutline_tree");
        outline.set("outlinebegindate", noon);
        DynamicObject[] periods = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            periods[i] = BusinessDataServiceHelper.newDynamicObject("bd_period");
            periods[i].set("begindate", noon);
            periods[i].set("enddate", noon);
            periods[i].set("isadjustperiod", i == 1);
        }
        SaveServiceHelper.save(new DynamicObject[] {outline, periods[0], periods[1]});
        assertTrue(run(new PeriodDateFormtUpgradeService()).isSuccess());
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        List<String> got = new ArrayList<>();
        for (DynamicObject p : periods) {
            DynamicObject stored = DataStore.get("bd_period", p.getPkValue());
            got.add(f.format(stored.getDate("begindate")) + "/" + f.format(stored.getDate("enddate")));
        }
        // The normal period runs from 00:00:00.000 to 23:59:59.999. The adjusting period both
        // begins and ends at 23:59:59.999.
        assertEquals(java.util.Arrays.asList("2024-01-31 00:00:00.000/2024-01-31 23:59:59.999",
                "2024-01-31 23:59:59.999/2024-01-31 23:59:59.999"), got);
        // The outline's begin date keeps its noon time.
        assertEquals(noon.getTime(), DataStore.get("bd_periodoutline_tree", outline.getPkValue()).getDate("outlinebegindate").getTime()); // no end date
    }

    @Test
    void oldBookOrgTablesMoveToTheEntryTablesAllOrNothing() {
        book(1L, 10L, 0L, 0L, 0L);
        book(2L, 20L, 0L, 0L, 0L);
        book(3L, 30L, 0L, 0L, 0L);
        // All three books are marked enabled.
        DB.execute(FI, "update t_bd_accountbooks set fenable = '1'");
        // Book 1 has asset orgs 21 and 22 and paying org 31.
        DB.execute(FI, "insert into t_bd_assetbookentry values (1, 1, 21), (2, 1, 22)");
        DB.execute(FI, "insert into t_bd_glrefaporgs values (3, 1, 31)");
        // Book 2's policy org 41 already sits in the entry tables.
        DB.execute(FI, "insert into t_bd_policybookentry values (4, 2, 41)");
        DB.execute(FI, "insert into t_bd_bookrelbizentry values (90, 2, '/BBRH+122=39')"); // book 2 moved before: skipped
        DB.execute(FI, "insert into t_bd_bookrelbizentry_sub values (91, 90, 41)");
        // Book 3 has cost org 51 and an entry (92) with no sub rows.
        DB.execute(FI, "insert into t_bd_costaccountentry values (5, 3, 51)");
        DB.execute(FI, "insert into t_bd_bookrelbizentry values (92, 3, '/KIUHEXROK3D')"); // book 3 moved without its org
        UpgradeResult result = new AccountBookEntryUpgradeService().afterExecuteSqlWithResult("1", "1", "fi", "x.sql");
        // The first run does not succeed. The sub table still holds only the existing row 91, so
        // none of book 1's or book 3's orgs were kept.
        assertFalse(result.isSuccess());
        assertEquals(1, longs("select fentryid from t_bd_bookrelbizentry_sub").size());
        // With book 3's entry removed, the second run can move it.
        DB.execute(FI, "delete from t_bd_bookrelbizentry where fentryid = 92");
        result = new AccountBookEntryUpgradeService().afterExecuteSqlWithResult("1", "1", "fi", "x.sql");
        assertTrue(result.isSuccess(), result.getErrorInfo());
        // Rows read as book:app:org; book 2's line is only the one that already existed.
        assertEquals(java.util.Arrays.asList("1:83bfebc800001aac:21", "1:83bfebc800001aac:22", "2:/BBRH+122=39:41", "3:/KIUHEXROK3D:51"),
                UpgradeTables.rows("select e.fid, e.fapp, s.fbasedataid from t_bd_bookrelbizentry e join t_bd_bookrelbizentry_sub s"
                        + " on s.fentryid = e.fentryid order by e.fid, s.fbasedataid"));
        // Book 1's paying org 31 goes into the org entry tables rather than the business entry
        // tables.
        assertEquals(java.util.Arrays.asList("1:+HKZHSKFXOX:31"), UpgradeTables.rows("select e.fid, e.fapp, s.fbasedataid"
                + " from t_bd_bookrelorgentry e join t_bd_bookrelorgentry_sub s on s.fentryid = e.fentryid"));
    }
}
