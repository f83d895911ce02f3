package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.standin.FormHost;
import org.junit.jupiter.api.Test;

/** Job 31: the general ledger as the host opens, searches and prints it. */
public class GeneralLedgerFormRptTest {
    @Test
    void showsOpeningPeriodAndYearRowsWithDirectionOrRefusesWithoutBookType() {
        book();
        FormHost<GeneralLedgerFormRpt> h = open(GeneralLedgerFormRpt.class, "gl_rpt_generalledger", null, "issupvir", false);
        h.model().setValue("startperiod", ref("bd_period", P1));
        view(h).setDataPlugin(new GeneralLedgerQueryRpt());
        assertTrue(view(h).search(), String.valueOf(h.view().getShown()));
        assertEquals("1,2,3,2,3,1,2,3", col(h, "orderStr"));   // opening, period total, year to date per account
        assertEquals("100,130,130,135,135,0,80,80", col(h, "endlocal"));
        assertEquals("借,借,借,借,借,平,贷,贷", col(h, "direction"));   // the balance read on the account's side
        // printing the shown rows: the print service asks the print plug-in for its row data source
        CustomPrintDataEntitiesArgs args = new CustomPrintDataEntitiesArgs(h.view().getPageId(), "reportlist", false, null,
                new HashSet<>(Arrays.asList("description", "endlocal", "direction")), null, null, new ArrayList<>());
        new GeneralLedgerRptPrint().customPrintDataEntities(args);
        assertEquals(8, args.getDataEntities().size());
        assertEquals("期初余额|借", args.getDataEntities().get(0).getString("description") + "|" + args.getDataEntities().get(0).getString("direction"));
        h.model().setValue("booktype", null);
        assertFalse(view(h).search());
        assertEquals("[tip: 请选择账簿类型。]", String.valueOf(h.view().getShown()));
    }
}
