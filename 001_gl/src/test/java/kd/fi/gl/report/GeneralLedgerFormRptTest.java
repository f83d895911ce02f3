/*
 * Opens the general ledger form with its query plug-in on the book that ReportData sets up,
 * searches, and checks the rows and how three print plug-ins read them. The first test checks
 * order codes, balances and directions, the older print's row entities, and the refusal without a
 * book type. The second checks the newer print's head and rows, then the catalogue. The catalogue
 * print refuses its list until the page plug-in has seen the ledger's printed grids and an export
 * has ended. After that it lists each account with the page where the account first appears.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.exception.KDBizException;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.model.widget.grid.AbstractPWGridCell;
import kd.bos.print.core.plugin.event.AfterOutputGridEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.EndExportEvent;
import kd.bos.standin.FormHost;
import org.junit.jupiter.api.Test;

/** Job 31: the general ledger as the host opens, searches and prints it, with its catalogue. */
public class GeneralLedgerFormRptTest {
    @Test
    void showsOpeningPeriodAndYearRowsWithDirectionOrRefusesWithoutBookType() {
        book();
        FormHost<GeneralLedgerFormRpt> h = open(GeneralLedgerFormRpt.class, "gl_rpt_generalledger", null, "issupvir", false);
        h.model().setValue("startperiod", ref("bd_period", P1));
        h.model().setValue("currency", "basecurrency");   // the form's default, read back as "" once another test made it a text field
        view(h).setDataPlugin(new GeneralLedgerQueryRpt());
        assertTrue(view(h).search(), String.valueOf(h.view().getShown()));
        assertEquals("1,2,3,2,3,1,2,3", col(h, "orderStr"));   // opening, period total, year to date per account
        assertEquals("100,130,130,135,135,0,80,80", col(h, "endlocal"));
        assertEquals("借,借,借,借,借,平,贷,贷", col(h, "direction"));   // the balance read on the account's side
        // printing the shown rows: the print service asks the print plug-in for its row data source
        CustomPrintDataEntitiesArgs args = new CustomPrintDataEntitiesArgs(h.view().getPageId(), "reportlist", false, null,
                new HashSet<>(Arrays.asList("description", "endlocal", "direction")), null, null, new ArrayList<>());
        new GeneralLedgerRptPrint().customPrintDataEntities(args);
        // One entity for each of the eight shown rows.
        assertEquals(8, args.getDataEntities().size());
        assertEquals("期初余额|借", args.getDataEntities().get(0).getString("description") + "|" + args.getDataEntities().get(0).getString("direction"));
        // With no book type the search is refused with the tip below.
        h.model().setValue("booktype", null);
        assertFalse(view(h).search());
        assertEquals("[tip: 请选择账簿类型。]", String.valueOf(h.view().getShown()));
    }

    /** The print plug-in's head and rows; the ledger print notes each account's first page, which the catalogue print lists, else refuses. */
    @Test
    void printsRowsAndCataloguesTheAccountsStartPages() {
        book();
        FormHost<GeneralLedgerFormRpt> h = open(GeneralLedgerFormRpt.class, "gl_rpt_generalledger", null, "issupvir", false);
        // The start period keeps its default here, so the first opening balance is 130, not the
        // 100 seen when P1 is chosen.
        h.model().setValue("currency", "basecurrency");
        view(h).setDataPlugin(new GeneralLedgerQueryRpt());
        assertTrue(view(h).search(), String.valueOf(h.view().getShown()));
        CustomDataLoadEvent head = event(h, "reporthead", "org", "booktype");
        new GeneralLedgerRptPrintNew().loadCustomData(head);
        assertEquals("Org1|Main", head.getCustomDataRows().get(0).getField("org") + "|" + head.getCustomDataRows().get(0).getField("booktype"));
        CustomDataLoadEvent rows = event(h, "reportlistap", "description", "endlocal");
        new GeneralLedgerRptPrintNew().loadCustomData(rows);
        // The rows source yields one row for each row shown in the list.
        assertEquals(col(h, "endlocal").split(",").length, rows.getCustomDataRows().size());
        assertEquals("期初余额|130", rows.getCustomDataRows().get(0).getField("description") + "|" + rows.getCustomDataRows().get(0).getField("endlocal"));

        GeneralLedgerRptCataloguePrint catalogue = new GeneralLedgerRptCataloguePrint();
        // The head source loads even before any ledger print.
        catalogue.loadCustomData(event(h, "reporthead", "org", "booktype"));
        // With no ledger print recorded yet, loading the list source throws the tip asking for the
        // ledger print first.
        KDBizException e = assertThrows(KDBizException.class, () -> catalogue.loadCustomData(event(h, "reportlist", "account", "dot", "page")));
        assertEquals("请先打印总分类账数据，再来打印目录。", e.getMessage());
        GeneralLedgerCataloguePlugin pages = new GeneralLedgerCataloguePlugin();   // rides the ledger print
        pages.loadCustomData(event(h, "reporthead", "org", "booktype"));
        // Two printed pages whose rows hold an empty cell, a number and a name: page 0 has a
        // header row and 1001, and page 1 repeats 1001 and adds 2202 and a row with no number.
        String[][][] printed = {{{"", "科目编码", "科目名称"}, {"", "1001", "Cash"}}, {{"", "1001", "Cash"}, {"", "2202", "Payable"}, {"", "", "Payable"}}};
        for (int page = 0; page < printed.length; page++) {
            // Each grid event names the DataGrid widget and a page index counted from zero.
            AfterOutputGridEvent grid = new AfterOutputGridEvent("DataGrid", page);
            for (String[] cells : printed[page]) {
                AfterOutputGridEvent.OutputRow row = new AfterOutputGridEvent.OutputRow();
                for (String text : cells) {
                    AbstractPWGridCell cell = new AbstractPWGridCell() { };
                    cell.setOutputText(text);
                    row.getCells().add(cell);
                }
                grid.getWidget().getOutputRows().add(row);
            }
            pages.afterOutputWidget(grid);
        }
        // Ending the export of the ledger form completes the page record that the catalogue reads.
        pages.endExport(new EndExportEvent("gl_rpt_generalledger"));
        CustomDataLoadEvent list = event(h, "reportlist", "account", "dot", "page");
        catalogue.loadCustomData(list);
        // Worked: 1001 first appears on page index 0, so page 1, and 2202 on index 1, so page 2;
        // the header row, the repeated 1001 and the row with no number add nothing, and each
        // account shows its number joined to its name.
        assertEquals("1001Cash|1,2202Payable|2", list.getCustomDataRows().get(0).getField("account") + "|" + list.getCustomDataRows().get(0).getField("page")
                + "," + list.getCustomDataRows().get(1).getField("account") + "|" + list.getCustomDataRows().get(1).getField("page"));
    }

    /**
     * Builds a load event for the named data source on the ledger's page id and form id, listing
     * the fields asked for.
     */
    private static CustomDataLoadEvent event(FormHost<?> h, String ds, String... fields) {
        CustomDataSource s = new CustomDataSource();
        s.setDsName(ds);
        s.setPageId(h.view().getPageId());
        s.setFormId("gl_rpt_generalledger");
        for (String f : fields) {
            s.addField(f);
        }
        return new CustomDataLoadEvent(s);
    }
}
