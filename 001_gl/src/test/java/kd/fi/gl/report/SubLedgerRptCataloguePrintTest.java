/*
 * Checks the subledger's print plug-ins against a searched report page. The catalogue print takes
 * the org from the head data source and reads a page map from the distributed report cache under
 * "gl_rpt_subledger_" plus that org id, throwing KDBizException while the entry is absent.
 * SubLedgerCataloguePlugin fills that entry from the Text5 widgets of the ledger print and writes
 * it at export end. The last test feeds SubLedgerRptPrintNew the ledger of the account chosen in
 * the tree and compares its head and rows with the report list. In every test the head data source
 * is loaded before the list.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.exception.KDBizException;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.event.AfterOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.EndExportEvent;
import kd.bos.standin.FormHost;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import org.junit.jupiter.api.Test;

/** Job 32: the subledger's catalogue print lists each account's start page, which the ledger print's catalogue plug-in keeps, once the ledger was printed, else refuses. */
public class SubLedgerRptCataloguePrintTest {
    @Test
    void cataloguesTheLedgerPagesOrRefusesBeforeTheLedgerPrint() {
        book();
        // The page is searched before any print event, so each event's data source points at a
        // searched page.
        FormHost<GLRptTemplatePlugin> h = open(GLRptTemplatePlugin.class, "gl_rpt_subledger", null, "issupvir", false);
        view(h).search();
        SubLedgerRptCataloguePrint print = new SubLedgerRptCataloguePrint();
        print.loadCustomData(event(h, "reporthead", "org"));   // the head names the org, which keys the ledger print's pages
        // The cache key ends in the org id as text.
        String org = String.valueOf(ORG);
        // Removes the page map, so the list load below finds none and throws.
        CacheHelper.getDistributeCache(CacheModule.report).remove("gl_rpt_subledger_" + org);
        KDBizException e = assertThrows(KDBizException.class, () -> print.loadCustomData(event(h, "reportlist", "account")));
        assertEquals("请先打印明细分类账数据，再来打印目录。", e.getMessage());
        // A map from account caption to start page, as the ledger print leaves it.
        CacheHelper.getDistributeCache(CacheModule.report).put("gl_rpt_subledger_" + org, "{\"1001 Cash\":1,\"2202 Payable\":3}");
        CustomDataLoadEvent list = event(h, "reportlist", "account", "dot", "page");
        print.loadCustomData(list);
        // One catalogue row for each map entry.
        assertEquals(2, list.getCustomDataRows().size());
        assertEquals("2202 Payable|3", list.getCustomDataRows().get(1).getField("account") + "|" + list.getCustomDataRows().get(1).getField("page"));
    }

    /** The ledger print's catalogue plug-in notes the page each account starts on, under the key the catalogue print reads. */
    @Test
    void theLedgerPrintKeepsEachAccountsFirstPageForTheCatalogue() {
        book();
        FormHost<GLRptTemplatePlugin> h = open(GLRptTemplatePlugin.class, "gl_rpt_subledger", null, "issupvir", false);
        view(h).search();
        SubLedgerCataloguePlugin pages = new SubLedgerCataloguePlugin();
        // This output comes before the head is loaded and is not counted, so page 0 here does not
        // shift the pages below.
        pages.afterOutputWidget(new AfterOutputWidgetEvent("Text5", 0, new TextField("ignored before the head")));
        pages.loadCustomData(event(h, "reporthead", "org"));
        int page = 0;
        // Cash is on pages 0 and 1 and Payable on 2; only each account's first page is kept,
        // one-based: Cash 0 becomes 1 and Payable 2 becomes 3.
        for (String account : new String[]{"1001 Cash", "1001 Cash", "2202 Payable"}) {
            pages.afterOutputWidget(new AfterOutputWidgetEvent("Text5", page++, new TextField(account)));
        }
        // Export end writes the pages to the cache.
        pages.endExport(new EndExportEvent("gl_rpt_subledger"));
        // A fresh instance, so the pages reach it only through the cache.
        SubLedgerRptCataloguePrint print = new SubLedgerRptCataloguePrint();
        print.loadCustomData(event(h, "reporthead", "org"));
        CustomDataLoadEvent list = event(h, "reportlist", "account", "dot", "page");
        print.loadCustomData(list);
        assertEquals(2, list.getCustomDataRows().size());
        assertEquals("1001 Cash|1,2202 Payable|3", list.getCustomDataRows().get(0).getField("account") + "|" + list.getCustomDataRows().get(0).getField("page")
                + "," + list.getCustomDataRows().get(1).getField("account") + "|" + list.getCustomDataRows().get(1).getField("page"));
    }

    /** The print plug-in pages the ledger of the account chosen in the tree: its head names the account, its rows follow. */
    @Test
    void printsAPagePerAccountWithItsRows() {
        book();
        // The subledger data plug-in fills the list for the account chosen below.
        FormHost<GLRptTemplatePlugin> h = open(GLRptTemplatePlugin.class, "gl_rpt_subledger", new kd.fi.gl.report.subledger.SubLedgerReportListDataPlugin(),
                "issupvir", false);
        h.model().setValue("currency", "basecurrency");
        h.model().setValue("startperiod", ref("bd_period", P1));
        view(h).getReportList().getListModel().setDesignColumns(new java.util.ArrayList<>(java.util.Collections.singletonList(   // as the form designs it
                kd.bos.entity.report.ReportColumn.createBaseDataColumn("account", "bd_accountview"))));
        view(h).search();
        // Submits the query for account 11, as a click in the tree does.
        view(h).getReportList().submitTask(view(h).getQueryParam(), ref("bd_accountview", 11L));   // the account clicked in the tree
        SubLedgerRptPrintNew print = new SubLedgerRptPrintNew();
        kd.bos.print.core.data.datasource.MainDataSource main = new kd.bos.print.core.data.datasource.MainDataSource();
        // The main data source names the page; afterLoadData gives one row set for the one account
        // loaded.
        main.setPageId(h.view().getPageId());
        kd.bos.print.core.plugin.event.AfterLoadDataEvent loaded = new kd.bos.print.core.plugin.event.AfterLoadDataEvent(main, null);
        print.afterLoadData(loaded);
        assertEquals(1, loaded.getDataRowSets().size());
        CustomDataLoadEvent head = event(h, "reporthead", "org");
        // The head and the rows both use pk "1", the single row set loaded above.
        head.getDataSource().setPkId("1");
        print.loadCustomData(head);
        // The head gives the account as number and name, and the org's name.
        assertEquals("1001 Cash|Org1", head.getCustomDataRows().get(0).getField("account") + "|" + head.getCustomDataRows().get(0).getField("org"));
        CustomDataLoadEvent rows = event(h, "reportlist", "desc", "endlocal");
        rows.getDataSource().setPkId("1");
        print.loadCustomData(rows);
        // The printed rows are exactly the report list's rows.
        assertEquals(view(h).getReportList().getReportModel().getRowCount(), rows.getCustomDataRows().size());
    }

    /**
     * Builds a custom data source of the given name for this page, under form id gl_rpt_subledger,
     * with the fields the print fills.
     */
    private static CustomDataLoadEvent event(FormHost<?> h, String ds, String... fields) {
        CustomDataSource s = new CustomDataSource();
        s.setDsName(ds);
        s.setPageId(h.view().getPageId());
        s.setFormId("gl_rpt_subledger");
        for (String f : fields) {
            s.addField(f);
        }
        return new CustomDataLoadEvent(s);
    }
}
