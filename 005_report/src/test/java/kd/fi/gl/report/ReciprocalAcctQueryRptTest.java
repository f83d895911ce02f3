/*
 * Tests the reciprocal account query on three records of account 13, whose reciprocal
 * initialisation ends in P1. A query over P1 to P2 in all currencies lists the two records in P2
 * with their written-off amounts. A total row for the currency follows them.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.Rpt.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.standin.DataStore;
import kd.bos.standin.ReportHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 25: the reciprocal account query lists the reciprocal records of the periods, with a total per currency. */
class ReciprocalAcctQueryRptTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ThreadCache.clear();
        book();
        save("gl_reci_init_state", "org", ORG, "booktype", BOOKTYPE, "account", 13L, "isendinit", "1", "endinitperiod", P1);
        // The arguments are id, period, amount, open balance and day of the month. Record 901 has
        // 60 written off and 902 none.
        record(901L, P2, 100, 40, 2);
        record(902L, P2, 50, 50, 3);
        record(903L, P3, 70, 70, 4);   // after the range
    }

    private static void record(long id, long period, int amount, int bal, int day) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(2024, 1, day);
        save("gl_acccurrent", "id", id, "masterid", id, "org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "period", period, "account", 13L,
                "currency", CNY, "assgrp", 0L, "amountfor", BigDecimal.valueOf(amount), "amountbalfor", BigDecimal.valueOf(bal), "bizdate", c.getTime(),
                "bookeddate", c.getTime(), "voucherid", 50L, "voucherentry", id + 100, "description", "r" + id);
    }

    @Test
    void recordsOfThePeriodsWithCurrencyTotal() throws Throwable {
        ReportQueryParam p = ReportHost.param("org", ref("bos_org", ORG), "booktype", ref("bd_accountbookstype", BOOKTYPE), "accounttable", TABLE,
                "startperiod", ref("bd_period", P1), "endperiod", ref("bd_period", P2), "currency", "allcurrency", "periodtype", ref("bd_periodtype", 5L),
                "account", accts(13L));
        List<Map<String, Object>> rows = ReportHost.run(new ReciprocalAcctQueryRpt(), p);
        assertEquals("901,902,null", col(rows, "entryid"));
        // The total row adds 100 and 50.
        assertEquals("100,50,150", col(rows, "amountfor"));
        assertEquals("40,50,90", col(rows, "amountbalfor"));
        assertEquals("60,0,60", col(rows, "reciprocalamount"));   // written off: amount less its open balance
        // orderfield 1 marks the detail rows and 2 the currency total after them.
        assertEquals("1,1,2", col(rows, "orderfield"));
    }
}
