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
        FormHost<GLRptTemplatePlugin> h = open(GLRptTemplatePlugin.class, "gl_rpt_subledger", null, "issupvir", false);
        view(h).search();
        SubLedgerRptCataloguePrint print = new SubLedgerRptCataloguePrint();
        print.loadCustomData(event(h, "reporthead", "org"));   // the head names the org, which keys the ledger print's pages
        String org = String.valueOf(ORG);
        CacheHelper.getDistributeCache(CacheModule.report).remove("gl_rpt_subledger_" + org);
        KDBizException e = assertThrows(KDBizException.class, () -> print.loadCustomData(event(h, "reportlist", "account")));
        assertEquals("请先打印明细分类账数据，再来打印目录。", e.getMessage());
        CacheHelper.getDistributeCache(CacheModule.report).put("gl_rpt_subledger_" + org, "{\"1001 Cash\":1,\"2202 Payable\":3}");
        CustomDataLoadEvent list = event(h, "reportlist", "account", "dot", "page");
        print.loadCustomData(list);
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
        pages.afterOutputWidget(new AfterOutputWidgetEvent("Text5", 0, new TextField("ignored before the head")));
        pages.loadCustomData(event(h, "reporthead", "org"));
        int page = 0;
        for (String account : new String[]{"1001 Cash", "1001 Cash", "2202 Payable"}) {
            pages.afterOutputWidget(new AfterOutputWidgetEvent("Text5", page++, new TextField(account)));
        }
        pages.endExport(new EndExportEvent("gl_rpt_subledger"));
        SubLedgerRptCataloguePrint print = new SubLedgerRptCataloguePrint();
        print.loadCustomData(event(h, "reporthead", "org"));
        CustomDataLoadEvent list = event(h, "reportlist", "account", "dot", "page");
        print.loadCustomData(list);
        assertEquals(2, list.getCustomDataRows().size());
        assertEquals("1001 Cash|1,2202 Payable|3", list.getCustomDataRows().get(0).getField("account") + "|" + list.getCustomDataRows().get(0).getField("page")
                + "," + list.getCustomDataRows().get(1).getField("account") + "|" + list.getCustomDataRows().get(1).getField("page"));
    }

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
