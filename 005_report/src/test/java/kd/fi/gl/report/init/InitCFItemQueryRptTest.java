/*
 * Tests the initial cash-flow report. setUp builds the standard book and two leaf cash-flow items,
 * 01 and 02, with directions "0" and "1". It then saves an undeleted init row for each item in P3,
 * with year amounts 40 and 15. The report is queried by org id and book type id, once for the
 * book's org and once for an org without a book.
 */
package kd.fi.gl.report.init;

import static kd.fi.gl.report.Rpt.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.standin.DataStore;
import kd.bos.standin.ReportHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 18: the initial cash-flow report lists the opening cash-flow amounts of the book's cash-flow init period. */
class InitCFItemQueryRptTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ThreadCache.clear();
        book();
        item(301L, "01", 1, true, 0L, "0");
        item(302L, "02", 1, true, 0L, "1");
        // tabdelete "0" keeps the row as not deleted, and assgrp 0 gives it no assist group.
        save("gl_initcashflow", "org", ORG, "booktype", BOOKTYPE, "period", P3, "tabdelete", "0", "cfitem", 301L, "currency", CNY, "assgrp", 0L,
                "yearamount", new BigDecimal("40"), "yearamountfor", new BigDecimal("40"));
        save("gl_initcashflow", "org", ORG, "booktype", BOOKTYPE, "period", P3, "tabdelete", "0", "cfitem", 302L, "currency", CNY, "assgrp", 0L,
                "yearamount", new BigDecimal("15"), "yearamountfor", new BigDecimal("15"));
    }

    /**
     * Saves an enabled, non-profit cash-flow item of type "0", created by ORG, whose id is also
     * its master id and whose long number equals its number.
     */
    private static void item(long id, String number, int level, boolean leaf, long parent, String direction) {
        save("gl_cashflowitem", "id", id, "masterid", id, "number", number, "longnumber", number, "name", "item " + number, "level", level,
                "isleaf", leaf, "parent", parent, "direction", direction, "type", "0", "isprefit", false, "createorg", ORG, "enable", true);
    }

    @Test
    void openingCashFlowsOfTheInitPeriod() throws Throwable {
        List<Map<String, Object>> rows = ReportHost.run(new InitCFItemQueryRpt(), ReportHost.param("org.id", ORG, "booktype.id", BOOKTYPE));
        // Only the first two rows are compared as item lines; any rows after them are not checked.
        List<Map<String, Object>> items = rows.subList(0, 2);
        assertEquals("01,02", col(items, "number"));
        assertEquals("40,15", col(items, "yearamount"));
        // an org without a book gets the item columns and no rows
        assertEquals(0, ReportHost.run(new InitCFItemQueryRpt(), ReportHost.param("org.id", 99L, "booktype.id", BOOKTYPE)).size());
    }
}
