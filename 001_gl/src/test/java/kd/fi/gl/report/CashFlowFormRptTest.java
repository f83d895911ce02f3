/*
 * Runs the cash-flow statement form through the report template plug-in with the statement plug-in
 * attached, on the book that ReportData sets up. With no cash-flow items saved, the item-level
 * combo stays empty and a search with no level is refused. With a two-level item tree and its
 * flows saved, a search through the query plug-in must build headed rows, leaf amounts and net
 * totals. A click on an amount must drill into the cash-flow list. Both print plug-ins then read
 * the rows that search left on the page, so the search must come before any print call.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;
import org.junit.jupiter.api.Test;

/** Job 19: the cash-flow statement as the host opens it (the report template and the statement's plug-in), its search run by its data plug-in on the book's cash flows. */
public class CashFlowFormRptTest {
    @Test
    void withoutCashFlowItemsAQueryIsRefused() {
        book();
        FormHost<?> h = open(GLRptTemplatePlugin.class, new IFormPlugin[]{new CashFlowFormRpt()}, "gl_rpt_cashflow", null, "issupvir", false);
        assertTrue(((ComboEdit) h.view().getControl("itemlevel")).getComboItems().isEmpty());   // no cash-flow items: no level to offer
        // With no item level the search stops at the level check, shows the tip and returns false.
        h.model().setValue("itemlevel", null);
        assertFalse(view(h).search());
        // The tip must be the last message shown, whatever was shown before it.
        assertTrue(String.valueOf(h.view().getShown()).endsWith("tip: 请输入项目级次]"), String.valueOf(h.view().getShown()));
    }

    @Test
    void searchComputesTheStatementFromTheCashFlows() {
        book();
        // Item 301 is the level 1 parent and not a leaf; 302 and 303 are level 2 leaves under it,
        // and only the leaves get flows.
        item(301L, "01", "经营活动", 1, false, 0L);
        item(302L, "0101", "收款", 2, true, 301L);
        item(303L, "0102", "付款", 2, true, 301L);
        // Receipts are 70 for the period and 90 for the year; payments below are -30 and -40.
        flow(302L, 70, 90);
        flow(303L, -30, -40);
        FormHost<?> h = open(GLRptTemplatePlugin.class, new IFormPlugin[]{new CashFlowFormRpt()}, "gl_rpt_cashflow", new CashFlowQueryRpt(), "issupvir", false);
        // With items saved at levels 1 and 2, the form picks "2" as the default level.
        assertEquals("2", h.model().getValue("itemlevel"));
        // Base-data columns for cfitemid and currencyid let the list resolve the item and currency
        // ids held in the rows.
        view(h).getReportList().getListModel().setDesignColumns(new java.util.ArrayList<>(java.util.Arrays.asList(
                ReportColumn.createBaseDataColumn("cfitemid", "gl_cashflowitem"), ReportColumn.createBaseDataColumn("currencyid", "bd_currency"))));
        assertTrue(view(h).search(), String.valueOf(h.view().getShown()));
        // the item tree with its numbered heading, the leaves' amounts, the activity's net amount and the net increase of cash
        assertTrue(col(h, "name").startsWith("一、经营活动,\t收款,\t付款,\t经营活动净额,二、现金及现金等价物净增加额,"), col(h, "name"));
        // Worked: the activity's net is 70 + (-30) = 40, and with a single activity the net
        // increase of cash is also 40; the heading row has no amount, shown as null.
        assertTrue(col(h, "amount").startsWith("null,70,-30,40,40,"), col(h, "amount"));
        // Worked: the year figures sum the same way, 90 + (-40) = 50, for both totals.
        assertTrue(col(h, "yearamount").startsWith("null,90,-40,50,50,"), col(h, "yearamount"));
        view(h).getReportList().hyperLinkClick("amount", 1);   // a leaf item's amount drills into its cash flows of the period
        // The last shown form is the one the drill-down just opened.
        kd.bos.list.ListShowParameter list = (kd.bos.list.ListShowParameter) h.view().getShownForms().get(h.view().getShownForms().size() - 1);
        // The drill-down passes the leaf's number 0101 and the period's first and last dates as
        // the booked-date range.
        assertEquals("gl_cashflowlist|0101|[2024-03-01, 2024-03-31]", list.getBillFormId() + "|" + list.getCustomParam("cfitemnumber") + "|"
                + list.getCustomParam("bookeddate"));
        // both prints of the shown statement: a head row and a row per statement row, indented, amounts formatted and blank when zero
        CustomPrintDataEntitiesArgs head = args(h, "head"), rows = args(h, "gl_rpt_cashflow_prt");
        // Each print call fills the entity list of its own args, so head and rows are read
        // separately.
        new CashFlowFormRptPrint().customPrintDataEntities(head);
        new CashFlowFormRptPrint().customPrintDataEntities(rows);
        assertEquals("Org1|Main|2024-3", head.getDataEntities().get(0).getString("org") + "|" + head.getDataEntities().get(0).getString("booktype")
                + "|" + head.getDataEntities().get(0).getString("period"));
        assertEquals(13, rows.getDataEntities().size());
        // Row 1 is a level 2 item, indented by three spaces, with amounts formatted to two
        // decimals; row 5's amount prints empty, as a zero amount does.
        assertEquals("   收款|70.00|90.00|", rows.getDataEntities().get(1).getString("name") + "|" + rows.getDataEntities().get(1).getString("amount")
                + "|" + rows.getDataEntities().get(1).getString("yearamount") + "|" + rows.getDataEntities().get(5).getString("amount"));
        // The newer print plug-in finds the searched rows through a data source named
        // gl_rpt_cf_prt tied to the same page id.
        CustomDataSource ds = new CustomDataSource();
        ds.setDsName("gl_rpt_cf_prt");
        ds.setPageId(h.view().getPageId());
        CustomDataLoadEvent e = new CustomDataLoadEvent(ds);
        new CashFlowFormRptPrintNew().loadCustomData(e);
        assertEquals(13, e.getCustomDataRows().size());
        // Row 2, the payments leaf, is indented and formatted the same way as receipts.
        assertEquals("   付款|-30.00", e.getCustomDataRows().get(2).getField("name").getValue() + "|" + e.getCustomDataRows().get(2).getField("amount").getValue());
    }

    /**
     * Builds print args for the named data source on the report's page, with an entity type named
     * after that source and an empty list for the plug-in to fill.
     */
    private static CustomPrintDataEntitiesArgs args(FormHost<?> h, String ds) {
        return new CustomPrintDataEntitiesArgs(h.view().getPageId(), ds, false, null, null, new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(ds), null,
                new java.util.ArrayList<>());
    }

    /**
     * Each item is its own master and its number is also its long number; it is enabled and owned
     * by the book's org, with direction and type fixed for every item.
     */
    private static void item(long id, String number, String name, int level, boolean leaf, long parent) {
        Rows.save("gl_cashflowitem", "id", id, "masterid", id, "number", number, "longnumber", number, "name", name, "level", level, "isleaf", leaf,
                "parent", parent, "direction", "0", "type", "1", "isprefit", false, "createorg", ORG, "enable", true);
    }

    /**
     * Saves one flow of the item for the book's org, book type and period P3, in CNY with no
     * assist group; amount is the period value and year the year-to-date value.
     */
    private static void flow(long item, int amount, int year) {
        Rows.save("gl_cashflow", "org", ORG, "booktype", BOOKTYPE, "period", P3, "endperiod", MAX, "cfitem", item, "currency", CNY, "assgrp", 0L,
                "amount", BigDecimal.valueOf(amount), "yearamount", BigDecimal.valueOf(year));
    }
}
