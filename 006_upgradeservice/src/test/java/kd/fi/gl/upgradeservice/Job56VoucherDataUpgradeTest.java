/*
 * Exercises the job-56 voucher-data upgrade services against tables on the "fi" route and objects
 * saved through the business-data helpers. Each test seeds rows with DB.execute or
 * SaveServiceHelper, calls one service's beforeExecuteSqlWithResult with the same fixed arguments,
 * and then checks the outcome. Results are read either through UpgradeTables.rows, which returns
 * each row as its column values joined by colons, or through DataStore. The @BeforeEach method
 * resets the store, the call log and the shared tables so that neither rows nor generated ids
 * carry over between tests. Two tests poll for their results instead of checking once, because the
 * work they check finishes later.
 */
package kd.fi.gl.upgradeservice;

import static kd.fi.gl.upgradeservice.UpgradeTables.clear;
import static kd.fi.gl.upgradeservice.UpgradeTables.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.CallLog;
import kd.bos.standin.DataStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 56: upgrades of voucher data (entry org/period, supplement status, break-point logs, assist defaults, amortization, indexes). */
class Job56VoucherDataUpgradeTest {
    /**
     * Route for all seeding and reading SQL here; the services receive the same route name "fi" as
     * an argument.
     */
    private static final DBRoute FI = DBRoute.of("fi");

    @BeforeEach
    void clean() {
        // Resetting also restarts id generation, which the failed-insert test relies on to know
        // which entry id the service will create first.
        DataStore.reset();
        CallLog.clear();
        clear("t_bd_account", "t_gl_voucher", "t_gl_voucherentry", "t_gl_voucheramortscheme", "t_gl_voucherbreakpoint",
                "t_gl_assist", "t_gl_assgrpdefval", "t_gl_assgrpdefvalentry", "t_gl_assgrpdefvaluser", "t_gl_balance", "t_gl_vouchercount",
                "t_gl_vouchercount_log", "t_gl_tempvoucher_index");
    }

    /**
     * Saves a period with a fixed id, so a scheme's policy rows and custom rows can point at the
     * same period object.
     */
    private static DynamicObject period(long id) {
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("bd_period");
        p.set("id", id);
        SaveServiceHelper.save(new DynamicObject[] {p});
        return p;
    }

    /** A custom-style scheme in the store and its header row; custom amounts per period {period, amount}. */
    private static long scheme(String status, int total, DynamicObject[] policyPeriods, Object[][] custom) {
        // The entity name is used exactly as the service reads it.
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("gl_voucheramortacheme");
        s.set("amortstyle", "4");
        s.set("status", status);
        s.set("totalamount", new BigDecimal(total));
        // Starts at 1 so a test can tell a rewritten amount from an untouched one; the status-3
        // scheme below still reads 1 after the run.
        s.set("amortamount", BigDecimal.ONE);
        for (DynamicObject p : policyPeriods) {
            s.getDynamicObjectCollection("policies").addNew().set("period", p);
        }
        for (Object[] c : custom) {
            DynamicObject row = s.getDynamicObjectCollection("custompolicies").addNew();
            row.set("cperiod", c[0]);
            row.set("camount", new BigDecimal((Integer) c[1]));
        }
        SaveServiceHelper.save(new DynamicObject[] {s});
        // Adds a header row with the same id and status as the saved object, so both the table and
        // the store describe the scheme.
        DB.execute(FI, "insert into t_gl_voucheramortscheme (fid, famortstyle, famortstatus) values (?, '4', ?)",
                new Object[] {s.getPkValue(), status});
        return s.getLong("id");
    }

    private static DynamicObject stored(long id) {
        return DataStore.get("gl_voucheramortacheme", id);
    }

    @Test
    void customAmortAmountSumsThePolicyPeriodsAndFinishesWhenTotalIsReached() {
        DynamicObject p1 = period(1L), p2 = period(2L), p3 = period(3L);
        // Only custom rows for policy periods count: p1 + p2 = 100 + 200 = 300, and p3's 50 is
        // left out; 300 reaches the total of 300, so the status should become 3.
        long done = scheme("2", 300, new DynamicObject[] {p1, p2}, new Object[][] {{p1, 100}, {p2, 200}, {p3, 50}});
        // Here only p1 is both a custom row and a policy period, giving 100, which is below the
        // total of 500, so the status stays 2.
        long partly = scheme("2", 500, new DynamicObject[] {p1, p2}, new Object[][] {{p1, 100}, {p3, 50}});
        long finished = scheme("3", 300, new DynamicObject[] {p1}, new Object[][] {{p1, 100}});
        UpgradeResult result = new AmortCustomUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
        assertTrue(result.isSuccess(), result.getErrorInfo());
        assertEquals(0, new BigDecimal(300).compareTo(stored(done).getBigDecimal("amortamount")));
        assertEquals("3", stored(done).getString("status"));
        assertEquals(0, new BigDecimal(100).compareTo(stored(partly).getBigDecimal("amortamount")));
        assertEquals("2", stored(partly).getString("status"));
        assertEquals(BigDecimal.ONE, stored(finished).getBigDecimal("amortamount")); // not status 2: untouched
    }

    @Test
    void entriesWithoutOrgTakeTheirVouchersOrgAndPeriod() {
        // The entries are inserted with no org or period; after the run, each one should carry the
        // org and period of its voucher (fid 1 or 2).
        DB.execute(FI, "insert into t_gl_voucher (fid, forgid, fperiodid) values (1, 10, 202401), (2, 20, 202402)");
        DB.execute(FI, "insert into t_gl_voucherentry (fentryid, fid) values (11, 1), (12, 1), (21, 2)");
        UpgradeResult result = new VoucherEntryOrgPeriodUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
        assertTrue(result.isSuccess(), result.getLog());
        assertEquals(Arrays.asList("11:10:202401", "12:10:202401", "21:20:202402"),
                rows("select fentryid, forgid, fperiodid from t_gl_voucherentry order by fentryid"));
        // nothing left with org 0: the second run has nothing to do
        result = new VoucherEntryOrgPeriodUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
        assertTrue(result.isSuccess());
        // The second run returns the same fixed success log even though there was nothing left to
        // update.
        assertEquals("凭证分录升级组织和期间字段成功", result.getLog());
    }

    @Test
    void amortSchemesMoveToSeparateAmortEnableAndBillStatusOnce() {
        // Each old fenable value ('2' or '3') should move into famortstatus; fenable then becomes
        // 1 for '2' and 0 for '3', and both bill statuses become C.
        DB.execute(FI, "insert into t_gl_voucheramortscheme (fid, fenable, fbillstatus, famortstatus) values (1, '2', 'A', '4'), (2, '3', 'D', '4')");
        UpgradeResult result = new GLVoucherAmortUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
        assertTrue(result.isSuccess(), result.getLog());
        List<String> migrated = Arrays.asList("1:2:1:C", "2:3:0:C");
        assertEquals(migrated, rows("select fid, famortstatus, fenable, fbillstatus from t_gl_voucheramortscheme order by fid"));
        // A second run should report the fixed no-op message and leave every row exactly as the
        // first run left it.
        result = new GLVoucherAmortUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
        assertEquals("无需修复", result.getLog());
        assertEquals(migrated, rows("select fid, famortstatus, fenable, fbillstatus from t_gl_voucheramortscheme order by fid"));
    }

    @Test
    void supplementStatusFollowsTheSupplementaryCashflowEntries() throws Exception {
        // Account 1 has every cash flag at '0'; account 2 is a cash account, which keeps voucher 4
        // at status '0'.
        DB.execute(FI, "insert into t_bd_account (fid, fiscash, fisbank, fiscashequivalent, fpltype) values (1, '0', '0', '0', '0'), (2, '1', '0', '0', '0')");
        DB.execute(FI, "insert into t_gl_voucher (fid, forgid, fsuppstatus, fbillstatus) values (1, 10, '0', 'C'), (2, 10, '0', 'C'),"
                + " (3, 10, '0', 'C'), (4, 10, '0', 'C'), (5, 10, 'a', 'C'), (6, 10, '0', 'A')");
        // Voucher 1's two supplementary amounts are 100 and -100, which net to 0; voucher 2 has a
        // single 50; voucher 3's entry has item 0 and amount 0.
        DB.execute(FI, "insert into t_gl_voucherentry (fentryid, fid, faccountid, fsuppcfitemid, fsuppcfamount) values"
                + " (11, 1, 1, 5, 100), (12, 1, 1, 5, -100), (21, 2, 1, 5, 50), (31, 3, 1, 0, 0), (41, 4, 2, 5, 9),"
                + " (51, 5, 1, 5, 7), (61, 6, 1, 5, 7)");
        // Gives org 10, the org of every seeded voucher, a business-unit account book.
        DynamicObject book = BusinessDataServiceHelper.newDynamicObject("gl_accountbook");
        book.set("org", 10L);
        book.set("isbizunit", "1");
        SaveServiceHelper.save(new DynamicObject[] {book});
        assertTrue(new VoucherSupAjustUpgrade().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql").isSuccess());
        // Checks at most 100 times, 50 ms apart (about 5 seconds); if voucher 1 never reaches c,
        // the assertion below fails and shows every row.
        for (int i = 0; i < 100 && !"c".equals(rows("select fsuppstatus from t_gl_voucher where fid = 1").get(0)); i++) {
            Thread.sleep(50); // the work runs on a thread of its own; status c is written last
        }
        // 1: supplementary amounts sum to 0; 2: they do not; 3: none; 4: a cash account; 5: done; 6: a saved bill
        assertEquals(Arrays.asList("1:c", "2:b", "3:a", "4:0", "5:a", "6:0"), rows("select fid, fsuppstatus from t_gl_voucher order by fid"));
    }

    @Test
    void stagedVoucherIndexesAreRebuilt() {
        assertTrue(new TempVoucherIndexUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql").isSuccess());
        assertTrue(new TempVoucherCashflowIndexUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql").isSuccess());
        // Only reInit calls are kept; they must come in the order the two services ran, and each
        // with an empty argument list.
        assertEquals(Arrays.asList("TempVoucherService.reInit []", "TempVoucherCFService.reInit []"),
                CallLog.calls().stream().filter(c -> c.contains("reInit")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void breakPointLogsTakeBookTypeAndNumberOfTheirVoucherOrGoWhenNothingWasAdjusted() {
        // Voucher 100 is the only saved voucher, so it is the only source of book type 7 and
        // number V-1.
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        voucher.set("id", 100L);
        voucher.set("booktype", 7L);
        voucher.set("billno", "V-1");
        SaveServiceHelper.save(new DynamicObject[] {voucher});
        // Row 1 has no new number, row 3 points at a voucher that does not exist, and row 4
        // already has a book type and a current number.
        DB.execute(FI, "insert into t_gl_voucherbreakpoint (fid, fvoucherid, fnewvoucherno, fbooktypeid, fcurvoucherno) values"
                + " (1, 100, null, 0, null), (2, 100, 'N2', 0, null), (3, 999, 'N3', 0, null), (4, 100, 'N4', 5, 'C4')");
        UpgradeResult result = new VoucherBreakPointUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
        assertTrue(result.isSuccess(), result.getErrorInfo());
        // Row 2 is the single update and row 1 the single delete, and the fixed log reports both
        // counts.
        assertEquals("凭证断号调整日志升级账簿类型和当前凭证号字段成功, 更新行数:1, 删除行数:1", result.getLog());
        // 1 had no new number; 3's voucher is gone; 4 was complete already
        assertEquals(Arrays.asList("2:7:V-1", "3:0:null", "4:5:C4"), rows("select fid, fbooktypeid, fcurvoucherno from t_gl_voucherbreakpoint order by fid"));
    }

    /** Header 1 (user 55) with an entry of assist group 9 (base data f1, text f2, f3 of another value type); header 2 without. */
    private static void assistDefaults() {
        // Assist group 9 stores one value for each flex field: a number for f1, text for f2 and a
        // number for f3.
        DB.execute(FI, "insert into t_gl_assist (fid, fvalue) values (9, '{\"f1\":123,\"f2\":\"txt\",\"f3\":5}')");
        DB.execute(FI, "insert into t_gl_assgrpdefval (fid, fuserid) values (1, 55), (2, 66)");
        DB.execute(FI, "insert into t_gl_assgrpdefvalentry (fentryid, fid, faccountid, fassgrpid) values (10, 1, 300, 9), (20, 2, 400, 0)");
        // Each triple is {type id, flex field, value type}; value type 1 should yield a base-data
        // row and 3 a text row.
        String[][] types = {{"501", "f1", "1"}, {"502", "f2", "3"}, {"503", "f3", "4"}};
        for (String[] t : types) {
            DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bd_asstacttype");
            type.set("id", Long.valueOf(t[0]));
            type.set("flexfield", t[1]);
            type.set("valuetype", t[2]);
            SaveServiceHelper.save(new DynamicObject[] {type});
        }
    }

    @Test
    void assistDefaultsSplitIntoOneRowPerAssistTypeOfBaseDataOrText() {
        assistDefaults();
        UpgradeResult result = new AssgrpDefValUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
        assertTrue(result.isSuccess(), result.getErrorInfo());
        // f3's value type is neither base data nor text: dropped; entry 20 has no assist group and stays
        assertEquals(Arrays.asList("1:300:501::123", "1:300:502:txt:0", "2:400:0:null:0"), rows("select fid, faccountid, fassgrptypeid,"
                + " ftxtval, fbasepk from t_gl_assgrpdefvalentry order by fid, fassgrptypeid"));
        // Only header 1, whose entry had an assist group, gets user type 1 and the number DATA
        // UPDATE.
        assertEquals(Arrays.asList("1:1:DATA UPDATE", "2:null:null"), rows("select fid, fusertype, fnumber from t_gl_assgrpdefval order by fid"));
        // Only header 1's user 55 gets a user row; header 2's user 66 does not.
        assertEquals(Arrays.asList("1:55"), rows("select fid, fbasedataid from t_gl_assgrpdefvaluser"));
    }

    @Test
    void voucherCountsAreRebuiltForEveryPeriodWithBalancesOrStagedVouchers() {
        java.sql.Timestamp day = java.sql.Timestamp.valueOf("2024-01-05 00:00:00");
        // Each triple is {voucher id, period, bill status}; all of them use org 10, book type 2
        // and the same booked day.
        Object[][] vouchers = {{1L, 1L, "C"}, {2L, 1L, "C"}, {3L, 1L, "A"}, {4L, 5L, "C"}, {6L, 6L, "C"}};
        for (Object[] v : vouchers) {
            DB.execute(FI, "insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbookeddate, fbillstatus, fischeck, fispost,"
                    + " fsourcetype) values (?, 10, 2, ?, ?, ?, '0', '0', '1')", new Object[] {v[0], v[1], day, v[2]});
        }
        DB.execute(FI, "insert into t_gl_voucherentry (fentryid, fid) values (11, 1), (12, 1), (21, 2), (31, 3), (41, 4), (61, 6)");
        // A balance makes period 1 count, and the staged-voucher index row for voucher 4 makes
        // period 5 count; period 6 has neither, so voucher 6 is never counted.
        DB.execute(FI, "insert into t_gl_balance (fid, forgid, fbooktypeid, fperiodid) values (1, 10, 2, 1)");
        DB.execute(FI, "insert into t_gl_tempvoucher_index (fid, fvoucherid) values (1, 4)"); // period 5: staged voucher only; 6: neither
        // Both old count rows are expected to be gone after the run, including org 20's row and
        // the stale count of 99.
        DB.execute(FI, "insert into t_gl_vouchercount (fid, forgid, fbooktypeid, fperiodid, fbookeddate, fvouchercount) values"
                + " (1, 10, 2, 1, ?, 99), (2, 20, 2, 1, null, 7)", new Object[] {day});
        UpgradeResult result = new GLVoucherCountUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
        assertTrue(result.isSuccess());
        // Period 1, status A has voucher 3 with 1 entry; period 1, status C has vouchers 1 and 2
        // with 2 + 1 = 3 entries; period 5, status C has voucher 4 with 1 entry.
        assertEquals(Arrays.asList("1:A:1:1", "1:C:2:3", "5:C:1:1"), rows("select fperiodid, fbillstatus, fvouchercount, fentrycount"
                + " from t_gl_vouchercount order by fperiodid, fbillstatus"));
    }

    @Test
    void aFailedInsertOfAssistDefaultsKeepsTheOldEntries() {
        long taken = DataStore.newId(); // the id of the first new entry, already used
        // After the reset, the first id the service generates is again equal to taken.
        DataStore.reset();
        assistDefaults();
        // Occupies that id under header 3, so the service's first insert of a new entry collides.
        DB.execute(FI, "insert into t_gl_assgrpdefvalentry (fentryid, fid) values (?, 3)", new Object[] {taken});
        UpgradeResult result = new AssgrpDefValUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
        assertFalse(result.isSuccess());
        // After the failure, entry 10 still has group 9 and no new rows have been added.
        assertEquals(Arrays.asList("10:9", "20:0", taken + ":0"), rows("select fentryid, fassgrpid from t_gl_assgrpdefvalentry order by fid"));
        // Neither header gets a user type, so the header update has not been applied either.
        assertEquals(Arrays.asList("null", "null"), rows("select fusertype from t_gl_assgrpdefval"));
    }

    @Test
    void zeroAmountDebitEntriesWithAQuantityAreReportedForTheTenant() throws Exception {
        // A debit entry ('1') with quantity 2 and no amount set is what the check should report.
        DB.execute(FI, "insert into t_gl_voucherentry (fentryid, fid, fentrydc, fquantity) values (11, 1, '1', 2)");
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        java.io.PrintStream old = System.err;
        // Redirects standard error into a buffer with auto-flush, so the report can be read while
        // the test polls.
        System.setErr(new java.io.PrintStream(err, true));
        try {
            assertTrue(new ZeroAmountDirectionCheckService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql").isSuccess());
            // Waits at most 50 times 100 ms (about 5 seconds) for the marker text to appear.
            for (int i = 0; i < 50 && !err.toString().contains("GlVoucherEntryDcError"); i++) {
                Thread.sleep(100);
            }
        } finally {
            // Restores the old stream even when an assertion throws, so later tests write to the
            // real standard error.
            System.setErr(old);
        }
        assertTrue(err.toString().contains("GlVoucherEntryDcError"), err.toString());
    }

    @Test
    void schemeDescriptionsAreRebuiltAsMultilingualTextFromThePlainOne() {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("gl_intellexecschema");
        scheme.set("exceplan", "month end");
        // The stale multilingual value has to be replaced by the plain description, not kept.
        scheme.set("exceplanlang", new kd.bos.dataentity.entity.LocaleString("stale"));
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        UpgradeResult result = new IntellExecSchemaDescUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
        assertTrue(result.isSuccess(), result.getErrorInfo());
        Object desc = DataStore.get("gl_intellexecschema", scheme.getPkValue()).get("exceplanlang");
        assertEquals("month end", ((kd.bos.dataentity.entity.ILocaleString) desc).getLocaleValue());
    }

    @Test
    void cashFlowsOfThePeriodsOfNovemberAndDecember2020AreRecalculatedFromTheVouchers() throws Exception {
        // These tables are not cleared by @BeforeEach, so this test clears them itself.
        clear("t_bd_accountbooks", "t_gl_cashflow", "t_gl_cashflow_log", "t_gl_cashflowitem");
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd");
        // Creates periods 520200011 (November) and 520200012 (December) of period type 5, each
        // running from day 1 to day 28.
        for (int m : new int[] {11, 12}) {
            DynamicObject p = BusinessDataServiceHelper.newDynamicObject("bd_period");
            p.set("id", 520200000L + m);
            p.set("periodtype", 5L);
            p.set("periodyear", 2020);
            p.set("periodnumber", m);
            p.set("isadjustperiod", false);
            p.set("begindate", f.parse("2020-" + m + "-01"));
            p.set("enddate", f.parse("2020-" + m + "-28"));
            SaveServiceHelper.save(new DynamicObject[] {p});
        }
        DynamicObject later = BusinessDataServiceHelper.newDynamicObject("gl_accountbook"); // its calendar has no 2020 periods
        for (Object[] kv : new Object[][] {{"org", 2L}, {"bookstype", 2L}, {"periodtype", 7L}, {"isbizunit", "1"}, {"enable", "1"}, {"accounttable", 3L}}) {
            later.set((String) kv[0], kv[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {later});
        DynamicObject book = BusinessDataServiceHelper.newDynamicObject("gl_accountbook");
        // Book for org 1 on period type 5, whose cash-flow start and initial period are November
        // and whose current period is December.
        for (Object[] kv : new Object[][] {{"org", 1L}, {"bookstype", 2L}, {"periodtype", 5L}, {"isbizunit", "1"}, {"enable", "1"},
                {"accounttable", 3L}, {"startperiod", 520200011L}, {"cashinitperiod", 520200011L}, {"curperiod", 520200012L}}) {
            book.set((String) kv[0], kv[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {book});
        DynamicObject table = BusinessDataServiceHelper.newDynamicObject("bd_accounttable");
        table.set("id", 3L);
        SaveServiceHelper.save(new DynamicObject[] {table});
        // The book row's base currency 9 is the currency expected on the recalculated cash flow.
        DB.execute(FI, "insert into t_bd_accountbooks (fid, forgid, fbookstypeid, fbasecurrencyid) values (?, 1, 2, 9)", new Object[] {book.getPkValue()});
        DB.execute(FI, "insert into t_gl_cashflowitem (fid, fmasterid) values (50, 50)");
        // A single voucher with bill status C in November, for the org-1 book.
        DB.execute(FI, "insert into t_gl_voucher (fid, forgid, fbookid, fbooktypeid, fperiodid, fbillstatus) values (1, 1, ?, 2, 520200011, 'C')",
                new Object[] {book.getPkValue()});
        DB.execute(FI, "insert into t_gl_voucherentry (fentryid, fid, fmaincfitemid, fmaincfamount) values (11, 1, 50, 70)");
        UpgradeResult result = new CashFlowItemWrongAsstUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
        assertTrue(result.isSuccess() && result.getErrorInfo() == null, result::getErrorInfo);
        // Only one row is expected: November, item 50, currency 9 and amount 70 from entry 11;
        // December and the later book produce nothing.
        assertEquals(Arrays.asList("520200011:50:9:70"), rows("select fperiodid, fcfitemid, fcurrencyid, cast(famount as int) from t_gl_cashflow"));
    }
}
