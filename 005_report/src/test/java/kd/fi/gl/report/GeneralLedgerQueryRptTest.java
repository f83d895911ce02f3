package kd.fi.gl.report;

import static kd.fi.gl.report.Rpt.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.standin.DataStore;
import kd.bos.standin.ReportHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 31: the general ledger report: opening row, then period and year-to-date rows of each period. */
class GeneralLedgerQueryRptTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ThreadCache.clear();
        book();
        balance(11L, CNY, 0L, P0, P1, 0, 100, 0, 100, 0);
        balance(11L, CNY, 0L, P1, P3, 100, 50, 20, 50, 20);
        balance(11L, CNY, 0L, P3, MAX, 130, 5, 0, 55, 20);
        balance(12L, CNY, 0L, P2, MAX, 0, 0, 80, 0, 80);
    }

    @Test
    void ledgerRowsPerAccountAndPeriod() throws Throwable {
        List<Map<String, Object>> rows = ReportHost.run(new GeneralLedgerQueryRpt(), AccBalanceQueryRptTest.param(P1, P3));
        assertEquals("1001,,,,,2202,,,,", col(rows, "number"));   // the account shows on its first row only
        assertEquals("1,2,3,2,3,1,2,3,2,3", col(rows, "orderStr")); // opening, period total, year-to-date
        List<Map<String, Object>> cash = rows.subList(0, 5);
        assertEquals("520240001,520240001,520240001,520240003,520240003", col(cash, "period"));
        assertEquals("0,50,50,5,55", col(cash, "debitlocal"));
        assertEquals("0,20,20,0,20", col(cash, "creditlocal"));
        assertEquals("100,130,130,135,135", col(cash, "endlocal"));
        // a credit account's balance reads on the credit side
        assertEquals("80", rows.get(8).get("endlocal").toString().replace(".0", ""));
        assertEquals("平,贷", rows.get(5).get("direction") + "," + rows.get(8).get("direction"));
    }
}
