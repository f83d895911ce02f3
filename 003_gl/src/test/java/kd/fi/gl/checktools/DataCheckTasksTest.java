/*
 * Exercises the general-ledger data-check tasks. Each test builds a consistent data set and
 * expects the task to return true with no saved results, then breaks one value and expects false
 * plus the named messages. Rows are made either as entities through save and update or as raw rows
 * through sql. run compares only the results saved during one call. clear runs before and after
 * each test, so the data, thread cache, stop flag and tenant start the same every time.
 */
package kd.fi.gl.checktools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.DataStore;
import kd.fi.bd.util.PeriodUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 51: the data-inspection tasks, each on a small consistent data set and then an inconsistent one. */
class DataCheckTasksTest {

    /**
     * Named period ids; DEC is used as the period before JAN in the year-boundary test.
     */
    private static final long ORG = 1L;
    private static final long BOOK_TYPE = 7L;
    private static final long DEC = 120230012L;
    private static final long JAN = 120240001L;
    private static final long FEB = 120240002L;
    private static final DBRoute FI = DBRoute.of("fi");
    /**
     * Tables the tests fill with raw SQL; clear deletes every row of each.
     */
    private static final String[] TABLES = {"t_gl_voucher", "t_gl_voucherentry", "t_gl_cashflowitem", "t_gl_presetcashflowitem",
        "t_gl_presetcfentry", "t_bd_account", "t_gl_acccurrent", "t_gl_reciprocal_log", "t_gl_reci_init_state"};

    /**
     * The stop flag and the tenant are reset here because the last test changes both.
     */
    @BeforeEach
    @AfterEach
    void clear() {
        DataStore.reset();
        ThreadCache.clear();
        FIDataCheckUtil.setStop(false);
        RequestContext.getOrCreate().setTenantId("tenant");
        for (String table : TABLES) {
            DB.execute(FI, "delete from " + table);
        }
    }

    /**
     * nameValues alternates property name and value, so it needs an even length; the object is
     * saved at once and returned for later updates.
     */
    private static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            o.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    private static void update(DynamicObject o, String name, Object value) {
        o.set(name, value);
        SaveServiceHelper.save(new DynamicObject[] {o});
    }

    private static void sql(String sql, Object... params) {
        DB.execute(FI, sql, params);
    }

    /** Runs the task; the messages of the results it saved, after the expected outcome. */
    private static List<String> run(FIDataCheckTask task, boolean expected) {
        int before = FIDataCheckUtil.getResults().size();
        assertEquals(expected, task.execute());
        List<String> saved = FIDataCheckUtil.getResults();
        return saved.subList(before, saved.size()).stream().map(r -> r.split("\\|")[3]).collect(Collectors.toList());
    }

    /**
     * Saves the base book, then applies the overrides and saves it again; for example,
     * book("curperiod", JAN) moves the current period back to JAN.
     */
    private static DynamicObject book(Object... more) {
        DynamicObject book = save("gl_accountbook", "org", ORG, "bookstype", BOOK_TYPE, "startperiod", JAN, "curperiod", FEB,
                "basecurrency", 1L, "isbizunit", true);
        for (int i = 0; i < more.length; i += 2) {
            book.set((String) more[i], more[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {book});
        return book;
    }

    /**
     * Credit is always zero, so endlocal is begin plus debit: balance(FEB, MAX_PERIOD, 100, 50,
     * 150) stores endlocal 150.
     */
    private static DynamicObject balance(long period, long endPeriod, int begin, int debit, int yearDebit) {
        return save("gl_balance", "org", ORG, "booktype", BOOK_TYPE, "account", 11L, "assgrp", 0L, "currency", 1L,
                "measureunit", 0L, "comassist1", 0L, "comassist2", 0L, "period", period, "endperiod", endPeriod,
                "beginlocal", BigDecimal.valueOf(begin), "debitlocal", BigDecimal.valueOf(debit), "creditlocal", BigDecimal.ZERO,
                "endlocal", BigDecimal.valueOf(begin + debit), "yeardebitlocal", BigDecimal.valueOf(yearDebit),
                "yearcreditlocal", BigDecimal.ZERO);
    }

    @Test
    void balanceCheck() {
        book();
        // The JAN row ends at FEB and the FEB row stays open with MAX_PERIOD; FEB opens at 100
        // (JAN's 0 + 100), and its year debit of 150 is 100 + 50.
        balance(JAN, FEB, 0, 100, 100);
        DynamicObject feb = balance(FEB, PeriodUtil.MAX_PERIOD, 100, 50, 150);
        DynamicObject cf = save("gl_cashflow", "org", ORG, "booktype", BOOK_TYPE, "cfitem", 21L, "assgrp", 0L, "currency", 1L,
                "period", FEB, "amount", BigDecimal.TEN, "yearamount", BigDecimal.TEN);
        assertTrue(run(new BalanceCheckTask(), true).isEmpty());

        // 140 no longer equals 100 + 50, and the cash-flow year amount of 1 now differs from its
        // amount of 10; both messages come back, cash flow first.
        update(feb, "yeardebitlocal", new BigDecimal("140"));
        update(cf, "yearamount", BigDecimal.ONE);
        assertEquals(Arrays.asList("现金流量出现本期余额数据不对。", "科目本年累计数据不对。"), run(new BalanceCheckTask(), false));
        update(feb, "yeardebitlocal", new BigDecimal("150"));
        // With the year debit restored, endlocal 160 differs from begin 100 plus debit 50.
        update(feb, "endlocal", new BigDecimal("160"));
        assertTrue(run(new BalanceCheckTask(), false).contains("科目余额出现本期余额数据不对。"));
    }

    @Test
    void balanceYearTotalsRestartInANewYearAndOpeningsFollowThePreviousEnd() {
        book("curperiod", JAN);
        // DEC carries a year debit of 900, but JAN's year debit of 30 equals its own debit, since
        // totals restart in a new year; JAN opens at 70, which is DEC's end.
        balance(DEC, JAN, 0, 70, 900);
        DynamicObject jan = balance(JAN, PeriodUtil.MAX_PERIOD, 70, 30, 30);
        assertTrue(run(new BalanceCheckTask(), true).isEmpty());

        // Begin 60 no longer equals DEC's end of 70, while endlocal 90 still equals 60 + 30, so
        // only the opening check fails.
        update(jan, "beginlocal", new BigDecimal("60"));
        update(jan, "endlocal", new BigDecimal("90"));
        assertEquals(Arrays.asList("科目期初期末数据不对。"), run(new BalanceCheckTask(), false));
    }

    @Test
    void cashAccountsCarryNoMainCashFlowItemAndPresetMappingsAreUnique() {
        book();
        save("bd_period", "id", JAN, "periodtype", 1L);
        save("bd_period", "id", FEB, "periodtype", 1L);
        // Entry 1 is on this cash account with main cash-flow item 0, which the task accepts.
        Object cash = save("bd_accountview", "iscash", true, "isleaf", true).getPkValue();
        String entry = "insert into t_gl_voucherentry (fentryid, fid, forgid, fperiodid, faccountid, fmaincfitemid) values (?, 10, ?, ?, ?, ?)";
        sql(entry, 1L, ORG, FEB, cash, 0L);
        sql(entry, 2L, ORG, FEB, 999L, 21L); // not a cash account
        sql("insert into t_gl_presetcashflowitem (fid, fgroupid, fcreateorgid, faccounttableid) values (1, 5, 1, 70)");
        assertTrue(run(new CheckCashAcctHasMainCFTask(), true).isEmpty());

        // A second preset row with the same group, org and account table makes the mapping a
        // duplicate.
        sql("insert into t_gl_presetcashflowitem (fid, fgroupid, fcreateorgid, faccounttableid) values (2, 5, 1, 70)");
        assertEquals(Arrays.asList("存在重复的现金流量映射关系。"), run(new CheckCashAcctHasMainCFTask(), false));
        sql("update t_gl_voucherentry set fmaincfitemid = 21 where fentryid = 1");
        assertEquals(Arrays.asList("凭证有现金科目指定了主表项目。"), run(new CheckCashAcctHasMainCFTask(), false));
    }

    @Test
    void cashFlowAssistsFollowTheItemAndMappingsNameExistingAccounts() {
        // The item exists both as an entity and as a raw t_gl_cashflowitem row with the same id
        // and without assist; entry 1 uses it with assist group 0.
        Object item = save("gl_cashflowitem", "isassist", "0").getPkValue();
        sql("insert into t_gl_cashflowitem (fid, fisassist) values (?, '0')", item);
        sql("insert into t_gl_voucherentry (fentryid, fid, fmaincfitemid, fmaincfassgrpid) values (1, 10, ?, 0)", item);
        sql("insert into t_bd_account (fid) values (31)");
        sql("insert into t_gl_presetcfentry (fentryid, fid, faccountid) values (1, 1, 31)");
        assertTrue(run(new CheckVchCashFlowAssistTask(), true).isEmpty());

        // Account 32 was never inserted into t_bd_account.
        sql("insert into t_gl_presetcfentry (fentryid, fid, faccountid) values (2, 1, 32)");
        assertEquals(Arrays.asList("出现数据问题：现金流量映射关系中科目不存在。"), run(new CheckVchCashFlowAssistTask(), false));
        // A non-zero assist group on an item without assist is the second fault the task reports.
        sql("update t_gl_voucherentry set fmaincfassgrpid = 9");
        assertEquals(Arrays.asList("出现数据问题：主表项目无核算维度，但凭证现金流量带核算维度。"), run(new CheckVchCashFlowAssistTask(), false));
    }

    @Test
    void voucherCountsMayDriftByAtMostAHundred() {
        book();
        Timestamp booked = Timestamp.valueOf("2024-02-10 00:00:00");
        sql("insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbookeddate, fbillstatus, fsourcetype, fischeck, fispost)"
                + " values (10, ?, ?, ?, ?, 'C', '1', '0', '0')", ORG, BOOK_TYPE, FEB, booked);
        List<Object[]> entries = new ArrayList<>();
        // 102 entries against a recorded entry count of 2, within the allowed drift.
        for (long i = 1; i <= 102; i++) {
            entries.add(new Object[] {i});
        }
        DB.executeBatch(FI, "insert into t_gl_voucherentry (fentryid, fid) values (?, 10)", entries);
        DynamicObject count = save("gl_vouchercount", "org", ORG, "booktype", BOOK_TYPE, "period", FEB, "bookeddate", booked,
                "billstatus", "C", "ischeck", "0", "ispost", "0", "sourcetype", "1", "vouchercount", 1, "entrycount", 2);
        assertTrue(run(new CheckVoucherCountTask(), true).isEmpty()); // 100 entries off

        // A count of 1 is 101 off, one past the limit, so the task fails.
        update(count, "entrycount", 1);
        assertTrue(run(new CheckVoucherCountTask(), false).get(0).startsWith("出现数据问题：凭证计数不正确："));
    }

    @Test
    void voucherEntriesHaveOrgPeriodAndHead() {
        book();
        sql("insert into t_gl_voucher (fid, forgid, fperiodid) values (10, ?, ?)", ORG, FEB);
        sql("insert into t_gl_voucherentry (fentryid, fid, forgid, fperiodid) values (1, 10, ?, ?)", ORG, FEB);
        assertTrue(run(new VoucherEntryCheckConsistentTask(), true).isEmpty());
        assertTrue(run(new VoucherEntryNoHeadCheckTask(), true).isEmpty());

        // Voucher 11 has no head row.
        sql("insert into t_gl_voucherentry (fentryid, fid, forgid, fperiodid) values (2, 11, ?, ?)", ORG, FEB);
        assertEquals(Arrays.asList("存在凭证分录缺少凭证头。"), run(new VoucherEntryNoHeadCheckTask(), false));
        // Period 0 marks the entry's period as unset.
        sql("insert into t_gl_voucherentry (fentryid, fid, forgid, fperiodid) values (3, 10, ?, 0)", ORG);
        assertEquals(Arrays.asList("存在凭证分录的组织和期间未设置的数据。"), run(new VoucherEntryCheckConsistentTask(), false));
    }

    @Test
    void reciprocalRecordsPointAtTheirVoucherEntries() {
        sql("insert into t_gl_voucherentry (fentryid, fid, forgid, fperiodid) values (1, 10, ?, ?)", ORG, FEB);
        String record = "insert into t_gl_acccurrent (fid, forgid, fbooktypeid, fperiodid, fvchentryid, fstatus) values (?, ?, ?, ?, ?, '0')";
        sql(record, 41L, ORG, BOOK_TYPE, FEB, 1L);
        assertTrue(run(new ReciprocalCheckTask(), true).isEmpty());

        // Record 42 points at entry 2, which does not exist; the single message names the repair
        // unit for that case.
        sql(record, 42L, ORG, BOOK_TYPE, FEB, 2L);
        List<String> saved = run(new ReciprocalCheckTask(), false);
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).contains("NoVchEntryCheckAndRepairUnit,"), saved.get(0));
    }

    @Test
    void testTenantsAreSkippedAndAStoppedRunFails() {
        // An entry with org and period 0 would fail the consistency check, yet under tenant
        // "pretest" the task passes with no results, so that tenant is skipped.
        sql("insert into t_gl_voucherentry (fentryid, fid, forgid, fperiodid) values (1, 10, 0, 0)");
        RequestContext.get().setTenantId("pretest");
        assertTrue(run(new VoucherEntryCheckConsistentTask(), true).isEmpty());
        RequestContext.get().setTenantId("tenant");
        // With the stop flag set, tasks return false and save nothing.
        FIDataCheckUtil.setStop(true);
        assertTrue(run(new VoucherEntryCheckConsistentTask(), false).isEmpty());
        assertTrue(run(new BalanceCheckTask(), false).isEmpty());
    }
}
