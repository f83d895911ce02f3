/*
 * Tests the assist-dimension subledger and its print. assistLedger() adds account 112201 with the
 * customer dimension f0001, customer Alpha's balance and a voucher of a sale and a payment.
 * onTheBook() fills the filter that the form does not set itself. Before a search, the tests add
 * an "in" flex filter on f0001 and the list's design columns. SubsiDiaryRptPrint builds page heads
 * and rows from the searched page. The catalogue print reads the pages SubsiDiaryCataloguePlugin
 * keeps at export end and throws before then. AuxSubLedgerFormRpt runs the same query on its
 * batched screen.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.exception.KDBizException;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.event.AfterOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.EndExportEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;
import org.junit.jupiter.api.Test;

/** Job 33: the assist-dimension subledger as the host opens and searches it (AuxSubLedgerQueryRpt), and its print catalogue; a query without assist dimensions is refused. */
public class SubsiDiaryTreeFormRptTest {
    @Test
    void aQueryWithoutAssistDimensionsIsRefused() {
        book();
        // No flex filter item is added, so the search has no assist type and is refused.
        FormHost<SubsiDiaryTreeFormRpt> h = open(SubsiDiaryTreeFormRpt.class, "gl_rpt_subsidiaryledger", null, "issupvir", false);
        assertFalse(view(h).search());
        assertTrue(String.valueOf(h.view().getShown()).endsWith("tip: 核算项目类型不能为空！]"), String.valueOf(h.view().getShown()));
    }

    @Test
    void searchShowsEachAssistValuesOpeningEntriesAndTotals() {
        book();
        assistLedger();
        // The tree entry is added to the entity type before opening, with a type of its own and no
        // rows.
        BusinessDataServiceHelper.newDynamicObject("gl_rpt_subsidiaryledger").getDynamicObjectType()   // the left tree, empty: no dimension entry rows
                .addProperty(new kd.bos.entity.property.EntryProp("treeentryentity", new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("tree")));
        // Base currency, with account level 2.
        FormHost<SubsiDiaryTreeFormRpt> h = open(SubsiDiaryTreeFormRpt.class, "gl_rpt_subsidiaryledger", new kd.fi.gl.report.auxi.AuxSubLedgerQueryRpt(),
                "issupvir", false, "currency", "basecurrency", "accountlevel", 2);
        onTheBook(h);
        // Names f0001 as the queried assist type, with an empty value set.
        view(h).getQueryParam().getFilter().getFlexFilterItems().add(new FilterItemInfo("f0001", new HashSet<>(), "in"));
        java.util.List<kd.bos.entity.report.AbstractReportColumn> design = new ArrayList<>();   // the list's columns as the form designs them
        // Each design column's caption is its own key.
        for (String key : new String[]{"accountnumber", "accountname", "desc", "endlocal"}) {
            kd.bos.entity.report.ReportColumn column = new kd.bos.entity.report.ReportColumn();
            column.setFieldKey(key);
            column.setCaption(new kd.bos.dataentity.entity.LocaleString(key));
            design.add(column);
        }
        view(h).getReportList().getListModel().setDesignColumns(design);
        assertTrue(view(h).search(), String.valueOf(h.view().getShown()));
        assertEquals("1,2,2,4,5", col(h, "rowtype"));   // opening, the two entries, period total, year-to-date
        // Running balance: the opening is 0, the sale brings it to 30, the payment to 30 - 10 =
        // 20, and both the period total and the year-to-date row show 20.
        assertEquals("0,30,20,20,20", col(h, "endlocal"));
        // printing through the print service: a page head per account and assist value, then a page's rows
        CustomPrintDataEntitiesArgs heads = new CustomPrintDataEntitiesArgs(h.view().getPageId(), "main", true, null, new HashSet<>(), null, null, new ArrayList<>());
        // With "main" and true, one page head is built for each account and assist value.
        new SubsiDiaryRptPrint().customPrintDataEntities(heads);
        DynamicObject page = heads.getDataEntities().get(0);
        // Page 1 joins the account's number and name and shows the dimension with its value.
        assertEquals("1|112201Customer|Customer：Alpha", page.getString("id") + "|" + page.getString("account") + "|" + page.getString("showassist"));
        // The rows of page 1 only, chosen by the id filter, with the two named fields.
        CustomPrintDataEntitiesArgs rows = new CustomPrintDataEntitiesArgs(h.view().getPageId(), "reportlist", false, null,
                new HashSet<>(java.util.Arrays.asList("accountnumber", "endlocal")), null, new kd.bos.orm.query.QFilter("id", "=", 1), new ArrayList<>());
        new SubsiDiaryRptPrint().customPrintDataEntities(rows);
        // The first row is the account's and has sequence 1.
        assertEquals("112201|1", rows.getDataEntities().get(0).getString("accountnumber") + "|" + rows.getDataEntities().get(0).getString("fseq"));
    }

    /** The ledger print notes the page each account and assist value start on; the catalogue print lists them, or refuses before the ledger print. */
    @Test
    void cataloguesTheStartPageOfEachAccountAndAssistValue() {
        book();
        FormHost<GLRptTemplatePlugin> h = open(GLRptTemplatePlugin.class, "gl_rpt_subledger", null, "issupvir", false);   // a searched report page on the book
        view(h).search();
        SubsiDiaryRptCataloguePrint catalogue = new SubsiDiaryRptCataloguePrint();
        // The head is loaded first with org and book type.
        catalogue.loadCustomData(event(h, "reporthead", "org", "booktype"));
        // No page map has been kept yet, so the list load throws.
        KDBizException e = assertThrows(KDBizException.class, () -> catalogue.loadCustomData(event(h, "reportlist", "account", "assistvalue", "dot", "page")));
        assertEquals("请先打印辅助明细账数据，再来打印目录。", e.getMessage());
        SubsiDiaryCataloguePlugin pages = new SubsiDiaryCataloguePlugin();   // rides the ledger print
        pages.loadCustomData(event(h, "reporthead", "org", "booktype"));
        // Alpha is on pages 0 and 1 and Beta on 2; Text10 carries the account and Text12 the
        // assist value.
        String[][] printed = {{"1001 Cash", "Customer：Alpha"}, {"1001 Cash", "Customer：Alpha"}, {"1001 Cash", "Customer：Beta"}};
        for (int page = 0; page < printed.length; page++) {
            pages.afterOutputWidget(new AfterOutputWidgetEvent("Text10", page, new TextField(printed[page][0])));
            pages.afterOutputWidget(new AfterOutputWidgetEvent("Text12", page, new TextField(printed[page][1])));
        }
        // Export end keeps the pages under this form's id.
        pages.endExport(new EndExportEvent("gl_rpt_subsidiaryledger"));
        CustomDataLoadEvent list = event(h, "reportlist", "account", "assistvalue", "dot", "page");
        // The instance refused above, with its head still loaded, now lists two rows: Alpha from
        // page 1 and Beta from page 3.
        catalogue.loadCustomData(list);
        assertEquals(2, list.getCustomDataRows().size());
        assertEquals("1001 Cash|Customer：Beta|3", list.getCustomDataRows().get(1).getField("account") + "|"
                + list.getCustomDataRows().get(1).getField("assistvalue") + "|" + list.getCustomDataRows().get(1).getField("page"));
    }

    /** Account 112201 with the customer dimension: customer Alpha's balance of January and a voucher of a sale and a payment. */
    private static void assistLedger() {
        // The account is saved through ReportData, then its table row and dimension link are
        // deleted and inserted again in the gl route, so the raw insert cannot clash with an
        // earlier row.
        account(13L, "112201", "Customer", "1");
        kd.bos.db.DBRoute gl = kd.bos.db.DBRoute.of("gl");
        kd.bos.db.DB.execute(gl, "delete from t_bd_account where fid = 13");
        kd.bos.db.DB.execute(gl, "delete from t_bd_accountasstactitem where fentryid = 131");
        // Account 13, its own master, number 112201, in table 3.
        kd.bos.db.DB.execute(gl, "insert into t_bd_account (fid, fmasterid, fnumber, faccounttableid, fctrlstrategy, fstatus, fstartdate, fenddate)"
                + " values (13, 13, '112201', 3, '5', 'C', '1970-01-01', '2100-01-01')");
        // Entry 131 links account 13 to assist type 401.
        kd.bos.db.DB.execute(gl, "insert into t_bd_accountasstactitem (fentryid, fid, fasstactitemid) values (131, 13, 401)");
        // Type 401 keeps its values in flex field f0001 and takes them from bd_customer.
        Rows.save("bd_asstacttype", "id", 401L, "number", "customer", "name", "Customer", "flexfield", "f0001", "valuesource", "bd_customer", "valuetype", "1");
        Rows.save("bd_customer", "id", 601L, "masterid", 601L, "number", "C1", "name", "Alpha");
        // Assist group 501 sets f0001 to customer 601 (Alpha); the balance and both voucher
        // entries carry group 501.
        Rows.save("gl_assist_bd", "hg", 501L, "asstype", "f0001", "assval", 601L);
        // The debit is 30 and the credit 10, so Alpha ends the period on 20.
        BigDecimal z = BigDecimal.ZERO, d = BigDecimal.valueOf(30), c = BigDecimal.TEN;
        // Alpha's balance runs from P1 with no later row.
        Rows.save("gl_balance", "org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "account", 13L, "currency", CNY, "assgrp", 501L,
                "measureunit", 0L, "period", P1, "endperiod", MAX, "beginlocal", z, "beginfor", z, "debitlocal", d, "debitfor", d, "creditlocal", c,
                "creditfor", c, "yeardebitlocal", d, "yeardebitfor", d, "yearcreditlocal", c, "yearcreditfor", c, "endlocal", d.subtract(c),
                "endfor", d.subtract(c), "beginqty", z, "debitqty", z, "creditqty", z, "yeardebitqty", z, "yearcreditqty", z, "endqty", z, "count", 1);
        Date day = new Date(1704844800000L);   // 2024-01-10
        // The voucher head is set from name-value pairs.
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        Object[] head = {"billno", "V1", "org", ORG, "booktype", BOOKTYPE, "period", P1, "billstatus", "C", "bookeddate", day, "bizdate", day, "accounttable", TABLE};
        for (int i = 0; i < head.length; i += 2) {
            v.set((String) head[i], head[i + 1]);
        }
        // Two entries on account 13 and group 501: the sale debits 30 and the payment credits 10.
        for (Object[] e : new Object[][]{{d, z, "sale"}, {z, c, "paid"}}) {
            DynamicObject row = v.getDynamicObjectCollection("entries").addNew();
            Object[] f = {"eorg", ORG, "eperiod", P1, "account", 13L, "currency", CNY, "assgrp", 501L, "debitlocal", e[0], "creditlocal", e[1],
                    "debitori", e[0], "creditori", e[1], "edescription", e[2]};
            for (int i = 0; i < f.length; i += 2) {
                row.set((String) f[i], f[i + 1]);
            }
        }
        // Saved once, with both entries.
        SaveServiceHelper.save(new DynamicObject[]{v});
    }

    /**
     * Queries P1 only, in base currency.
     */
    private static void onTheBook(FormHost<?> h) {
        h.model().setValue("org", ref("bos_org", ORG));   // the form sets no book of its own
        h.model().setValue("booktype", ref("bd_accountbookstype", BOOKTYPE));
        h.model().setValue("accounttable", ref("bd_accounttable", TABLE));
        h.model().setValue("periodtype", ref("bd_periodtype", 5L));
        h.model().setValue("startperiod", ref("bd_period", P1));
        h.model().setValue("endperiod", ref("bd_period", P1));
        h.model().setValue("currency", "basecurrency");
    }

    /** The batched screen of the same ledger (t_rpt_aux_subledger) shows the lines; its query names the page; in base currency the foreign columns are hidden. */
    @Test
    void theBatchedScreenShowsTheLinesAndHidesForeignColumnsInBaseCurrency() {
        book();
        assistLedger();
        // The batched screen opens on its own form id with the same query plug-in.
        FormHost<AuxSubLedgerFormRpt> h = open(AuxSubLedgerFormRpt.class, "t_rpt_aux_subledger", new kd.fi.gl.report.auxi.AuxSubLedgerQueryRpt(),
                "issupvir", false, "accountlevel", 2);
        onTheBook(h);
        view(h).getQueryParam().getFilter().getFlexFilterItems().add(new FilterItemInfo("f0001", new HashSet<>(), "in"));
        java.util.List<kd.bos.entity.report.AbstractReportColumn> design = new ArrayList<>();   // the list's amount columns as the form designs them
        // One local and one foreign debit column, to see which one is hidden.
        for (String key : new String[]{"debitlocal", "debitfor"}) {
            kd.bos.entity.report.ReportColumn column = new kd.bos.entity.report.ReportColumn();
            column.setFieldKey(key);
            design.add(column);
        }
        view(h).getReportList().getListModel().setDesignColumns(design);
        assertTrue(view(h).search(), String.valueOf(h.view().getShown()));
        assertEquals("1,2,2,4,5", col(h, "rowtype"));
        // The search puts the view's page id into the query's custom parameters.
        assertEquals(h.view().getPageId(), view(h).getQueryParam().getCustomParam().get("pageId"));
        StringBuilder hidden = new StringBuilder();
        // Collects the keys of hidden columns, each followed by a comma.
        view(h).getReportList().getReportModel().getColumns().forEach(c -> hidden.append(c.isHide() ? c.getFieldKey() + "," : ""));
        // In base currency the foreign debit column is hidden and the local one stays shown.
        assertTrue(hidden.toString().contains("debitfor,") && !hidden.toString().contains("debitlocal"), hidden.toString());
    }

    /**
     * The same builder as in the subledger test, but under form id gl_rpt_subsidiaryledger.
     */
    private static CustomDataLoadEvent event(FormHost<?> h, String ds, String... fields) {
        CustomDataSource s = new CustomDataSource();
        s.setDsName(ds);
        s.setPageId(h.view().getPageId());
        s.setFormId("gl_rpt_subsidiaryledger");
        for (String f : fields) {
            s.addField(f);
        }
        return new CustomDataLoadEvent(s);
    }
}
