package kd.fi.gl.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** Job 56: upgrades of voucher data (entry org/period, amortization schemes, staged-voucher indexes). */
class Job56VoucherDataUpgradeTest {
    private static final DBRoute FI = DBRoute.of("fi");

    @BeforeEach
    void clean() {
        DataStore.reset();
        CallLog.clear();
        for (String t : new String[] {"t_gl_voucher", "t_gl_voucherentry", "t_gl_voucheramortscheme"}) {
            DB.execute(FI, "delete from " + t);
        }
    }

    private static DynamicObject period(long id) {
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("bd_period");
        p.set("id", id);
        SaveServiceHelper.save(new DynamicObject[] {p});
        return p;
    }

    /** A custom-style scheme in the store and its header row; custom amounts per period {period, amount}. */
    private static long scheme(String status, int total, DynamicObject[] policyPeriods, Object[][] custom) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("gl_voucheramortacheme");
        s.set("amortstyle", "4");
        s.set("status", status);
        s.set("totalamount", new BigDecimal(total));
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
        long done = scheme("2", 300, new DynamicObject[] {p1, p2}, new Object[][] {{p1, 100}, {p2, 200}, {p3, 50}});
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
        DB.execute(FI, "insert into t_gl_voucher (fid, forgid, fperiodid) values (1, 10, 202401), (2, 20, 202402)");
        DB.execute(FI, "insert into t_gl_voucherentry (fentryid, fid) values (11, 1), (12, 1), (21, 2)");
        UpgradeResult result = new VoucherEntryOrgPeriodUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
        assertTrue(result.isSuccess(), result.getLog());
        List<Object> rows = DB.query(FI, "select fentryid, forgid, fperiodid from t_gl_voucherentry order by fentryid", rs -> {
            List<Object> r = new java.util.ArrayList<>();
            while (rs.next()) {
                r.add(rs.getLong(1) + ":" + rs.getLong(2) + ":" + rs.getLong(3));
            }
            return r;
        });
        assertEquals(Arrays.asList("11:10:202401", "12:10:202401", "21:20:202402"), rows);
        // nothing left with org 0: the second run has nothing to do
        result = new VoucherEntryOrgPeriodUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql");
        assertTrue(result.isSuccess());
        assertEquals("凭证分录升级组织和期间字段成功", result.getLog());
    }

    @Test
    void stagedVoucherIndexesAreRebuilt() {
        assertTrue(new TempVoucherIndexUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql").isSuccess());
        assertTrue(new TempVoucherCashflowIndexUpgradeService().beforeExecuteSqlWithResult("1", "1", "fi", "x.sql").isSuccess());
        assertEquals(Arrays.asList("TempVoucherService.reInit []", "TempVoucherCFService.reInit []"), CallLog.calls());
    }
}
