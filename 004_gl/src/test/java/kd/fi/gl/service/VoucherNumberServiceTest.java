/*
 * Inserts vouchers straight into t_gl_voucher for a period covering this month, one covering last
 * month and one outside both, runs the voucher-count skill and checks the reported counts, rates
 * and result header.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.standin.DataStore;
import kd.fi.gl.util.DateUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 50: the voucher-count skill reports voucher counts and automation rates of recent periods. */
class VoucherNumberServiceTest {

    private static final DBRoute FI = DBRoute.of("fi");

    /**
     * Writes a voucher row by SQL with only its id, period, source type and creation time.
     */
    private static void voucher(long id, long periodId, String sourceType, Date created) {
        DB.execute(FI, "insert into t_gl_voucher (fid, fperiodid, fsourcetype, fcreatetime) values (?, ?, ?, ?)",
                new Object[] {id, periodId, sourceType, new Timestamp(created.getTime())});
    }

    @AfterEach
    void cleanUp() {
        // Removes the fixed id range after each test, so the shared table keeps no rows from it.
        DB.execute(FI, "delete from t_gl_voucher where fid between ? and ?", new Object[] {9131001L, 9131009L});
    }

    @Test
    void countsAndRatesOfThisPeriodAndTheLastThree() throws Exception {
        DataStore.reset();
        Date now = new Date();
        long current = Fixture.save("bd_period", "number", "P1", "begindate", DateUtil.getFirstMonthDay(now, 0),
                "enddate", DateUtil.getLastMonthDay(now, 0)).getLong("id");
        long previous = Fixture.save("bd_period", "number", "P0", "begindate", DateUtil.getFirstMonthDay(now, -1),
                "enddate", DateUtil.getLastMonthDay(now, -1)).getLong("id");
        // A voucher in period 0, created in 1990, that the expected counts leave out.
        Date old = new java.text.SimpleDateFormat("yyyy-MM-dd").parse("1990-01-05");
        // The expected counts treat source type "4" as automatic: one of the two current vouchers
        // gives 50.00%, and two of the three vouchers of this and last period give 66.67%.
        voucher(9131001L, current, "4", now);
        voucher(9131002L, current, "0", now);
        voucher(9131003L, previous, "4", now);
        voucher(9131004L, 0L, "4", old);
        // The context's dates span January 1990, yet the expected counts follow the current
        // periods.
        SkillRunResult result = new VoucherNumberService().pullData(new SkillRunContext("S1",
                DateUtil.getFirstMonthDay(old, 0), DateUtil.getFirstMonthDay(old, 1)));
        Map<String, String> values = new HashMap<>();
        result.getData().forEach(m -> values.put(m.get("number"), m.get("value")));
        assertEquals("2", values.get("curPeriodVoucher"));
        assertEquals("1", values.get("curPeriodMesVoucher"));
        assertEquals("50.00%", values.get("curPeriodAutoRate"));
        assertEquals("3", values.get("cur3PeriodVoucher"));
        assertEquals("66.67%", values.get("cur3PeriodAutoRate"));
        // The total count and the skill number are expected to be 1 and the context's S1.
        assertEquals(1, result.getTotalCount());
        assertEquals("S1", result.getSkillNum());
    }
}
