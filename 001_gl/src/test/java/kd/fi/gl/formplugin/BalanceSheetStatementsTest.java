/*
 * Tests the financial statements end to end against the shared store. book seeds org 1, a currency
 * of precision 2, a book type, an account table, period P3, and accounts 11 and 12 with their
 * balance rows. sheet saves a statement format whose entry rows each hold a report item, and exp
 * saves the expression of one cell. open shows a statement, sets its header and waits for its
 * background query; col flattens an entry column for the assertions. Two more tests cover
 * cancelling a tax statement assignment and the formula editor's field tree.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormHost;
import kd.fi.gl.util.GLUtil;
import org.junit.jupiter.api.Test;

/** Job 47: the balance sheet and the income statement compute their lines from the formats, expressions and balances in the store and print them;
 *  income-tax assignment cancelling; the report formula editor. */
public class BalanceSheetStatementsTest {
    /**
     * P3 is the id book gives period 2024-3, and MAX is the end period of balance rows that reach
     * past it.
     */
    static final long ORG = 1L, BOOKTYPE = 2L, TABLE = 3L, P3 = 520240003L, MAX = 99999999999L;

    @Test
    void balanceSheetLinesComeFromTheBalances() throws Exception {
        book();
        DynamicObject f = sheet("gl_balancesheetedit", "assetentryentity", "seq", "asset", 901L, 902L);
        SaveServiceHelper.save(new DynamicObject[]{sheet(f, "equityentryentity", "seq", "equity", 903L)});
        exp("gl_balancesheetexpression", null, "1", "1", 11L, "1", "+");
        exp("gl_balancesheetexpression", null, "1", "2", 11L, "2", "+");
        exp("gl_balancesheetexpression", null, "2", "1", 901L, null, "+");   // a total row: its cell sums item 901's row
        exp("gl_balancesheetexpression", null, "2", "2", 901L, null, "+");
        exp("gl_balancesheetexpression", null, "1", "4", 12L, "2", "-");    // a credit balance shown positive
        FormHost<BalancesheetPlugin> h = open(BalancesheetPlugin.class, "gl_balancesheet", "assetentryentity", "seq,asset,assetbegin,assetclose",
                "equityentryentity", "seq,equity,equitybegin,equityclose");
        // Columns 1 and 2 read rules 1 and 2 of account 11's row from P3 on: begin 130 and end
        // 130+5-0=135. Row 2 sums item 901's row, so it repeats both values.
        assertEquals("130,130|135,135", col(h, "assetentryentity", "assetbegin") + "|" + col(h, "assetentryentity", "assetclose"));
        // Account 12 ends at 0+0-80=-80, which the minus sign flips to 80; the equity column holds
        // item 903's pk.
        assertEquals("80|903", col(h, "equityentryentity", "equityclose") + "|" + col(h, "equityentryentity", "equity"));
        // printing: the print service's plug-in pairs asset row i with equity row i, blank past the shorter side
        DynamicObjectType body = new DynamicObjectType("body");
        for (String name : new String[]{"asset", "assetclose", "equity", "equityclose"}) {
            // Amount fields are typed BigDecimal and item fields String for the rows the print
            // plug-in fills.
            body.registerProperty(name, name.endsWith("close") ? BigDecimal.class : String.class, null, false);
        }
        // The page id ties the print arguments to the statement just opened, whose rows the
        // plug-in pairs.
        CustomPrintDataEntitiesArgs args = new CustomPrintDataEntitiesArgs(h.view().getPageId(), "body", false, null, null, body, null, new ArrayList<>());
        new BalancesheetPrintPlugin().customPrintDataEntities(args);
        DynamicObject r1 = args.getDataEntities().get(0), r2 = args.getDataEntities().get(1);
        // With currency 9 at precision 2, the amounts print as 135.00 and 80.00. The second row
        // has no equity line, so its equity is empty.
        assertEquals("I901|135.00|I903|80.00 / I902|135.00|", r1.get("asset") + "|" + r1.get("assetclose") + "|" + r1.get("equity") + "|"
                + r1.get("equityclose") + " / " + r2.get("asset") + "|" + r2.get("assetclose") + "|" + r2.get("equity"));
        // the print plug-in's body: the same pairing, amounts in the currency format
        CustomDataSource ds = new CustomDataSource();
        ds.setDsName("custombody");
        ds.setPageId(h.view().getPageId());
        CustomDataLoadEvent evt = new CustomDataLoadEvent(ds);
        new BalanceSheetPrintPluginNew().loadCustomData(evt);
        // There is one row per asset row, since the asset side is the longer one.
        assertEquals(2, evt.getCustomDataRows().size());
        assertEquals("I903|I902", evt.getCustomDataRows().get(0).getField("equity").getValue() + "|" + evt.getCustomDataRows().get(1).getField("asset").getValue());
    }

    @Test
    void incomeStatementLinesComeFromTheBalances() throws Exception {
        book();
        SaveServiceHelper.save(new DynamicObject[]{sheet("gl_incomeedit", "entryentity", "index", "project", 911L, 912L)});
        exp("gl_incomeexpression", "income", "1", "1", 11L, "3", "+");   // the period's debit
        exp("gl_incomeexpression", "income", "1", "2", 11L, "5", "+");   // the year's debit
        exp("gl_incomeexpression", "income", "2", "1", 12L, "4", "-");
        FormHost<IncomeShowPlugin> h = open(IncomeShowPlugin.class, "gl_showincome", "entryentity", "index,project,balrowid,currentperiod,yearcount");
        // Row 1 gets account 11's debit of 5, from the row that starts at P3, as both the period's
        // and the year's amount. Row 2 gets 0, because account 12's credit of 80 sits on a row
        // that starts before P3, and its year column has no expression.
        assertEquals("5,0|5,0", col(h, "entryentity", "currentperiod") + "|" + col(h, "entryentity", "yearcount"));
        // Project holds each report item's pk, in format order.
        assertEquals("911,912", col(h, "entryentity", "project"));
    }

    @Test
    void cancellingAnAssignmentDeletesTheUseOrgsStatementsOrRefusesWithoutSelection() {
        Rows.reset();
        // Org 1 assigns the statement to use orgs 2 and 3, and each use org gets its own format.
        for (long org = 2L; org <= 3L; org++) {
            Rows.save("gl_taxassigntable", "createorg", ORG, "useorg", org, "accounttable", TABLE, "type", "balancesheet");
            Rows.save("gl_balancesheetedit", "org", org, "accounttable", TABLE);
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("gl_taxassignquery");
        p.setCustomParam("type", "balancesheet");
        p.setCustomParam("orgId", ORG);
        p.setCustomParam("accTableId", TABLE);
        FormHost<TaxAssginQueryPlugin> h = FormHost.of(new TaxAssginQueryPlugin(), p);
        h.entry("entryentity", "createorg", "useorg").control("entryentity", new EntryGrid()).open();
        assertEquals("2,3", col(h, "entryentity", "useorg"));
        h.click("btnok");
        assertEquals("[tip: 请选择要取消分配的组织]", String.valueOf(h.view().getShown()));
        ((EntryGrid) h.view().getControl("entryentity")).selectRows(new int[]{0}, 0);
        // With row 0 (use org 2) selected, OK cancels that assignment.
        h.click("btnok");
        assertEquals("3", col(h, "entryentity", "useorg"));
        // Only one format is left for orgs 2 and 3: org 2's was deleted together with its
        // assignment.
        assertEquals(1, QueryServiceHelper.query("gl_balancesheetedit", "org", new QFilter("org", "=", 2L).or("org", "=", 3L).toArray()).size());
    }

    @Test
    void formulaEditorListsItemValuesAndInsertsAllowedOnes() {
        Rows.reset();
        Rows.save("gl_manage_rptitem", "number", "A00001", "name", "Cash", "rptunit", "gl_balancesheet");
        Rows.save("gl_manage_rptitem", "number", "B00001", "name", "Sales", "rptunit", "gl_showincome");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("gl_reportformula");
        p.setCustomParam("useorg", ORG);
        // Bars value B000012 from being inserted.
        p.setCustomParam("nonFields", "[\"B000012\"]");
        FormHost<GLReportFormulaEdit> h = FormHost.of(new GLReportFormulaEdit(), p);
        TreeView tv = new TreeView();
        h.control("tv_fields", tv).open();
        TreeNode root = tv.getNodes().get(0);
        assertEquals("A000011,A000012", ids(root.getChildren().get(0).getChildren().get(0)));   // opening and closing balance
        // An income statement item gets four values, each id being the item number with one digit
        // appended.
        assertEquals("B000011,B000012,B000013,B000014", ids(root.getChildren().get(1).getChildren().get(0)));
        // Clicks, in order, a balance sheet value, the barred value, a report node and an income
        // value.
        for (String node : new String[]{"A000012", "B000012", "gl_taxshow", "B000011"}) {
            h.plugin().treeNodeClick(new TreeNodeEvent(tv, node));
        }
        assertEquals("A000012B000011", h.model().getValue("fexpression"));   // a barred value and a report node are not inserted
    }

    /**
     * Joins the ids of the node's children with commas.
     */
    private static String ids(TreeNode node) {
        StringBuilder sb = new StringBuilder();
        node.getChildren().forEach(c -> sb.append(sb.length() == 0 ? "" : ",").append(c.getId()));
        return sb.toString();
    }

    /**
     * Account 11 has two balance rows split at P3, and account 12 has a single row from before P3
     * onward. Each row's end is begin plus debit minus credit.
     */
    private static void book() {
        Rows.reset();
        Rows.save("bos_org", "id", ORG, "number", "O1", "name", "Org1");
        Rows.save("bd_currency", "id", 9L, "number", "CNY", "name", "CNY", "amtprecision", 2, "sign", "");
        Rows.save("bd_accountbookstype", "id", BOOKTYPE, "number", "B1", "name", "Main");
        Rows.save("bd_accounttable", "id", TABLE, "number", "T1", "name", "T1");
        Rows.save("bd_period", "id", P3, "number", "2024-3", "periodyear", 2024, "periodnumber", 3, "isadjustperiod", false);
        Rows.save("gl_accountbook", "org", ORG, "bookstype", BOOKTYPE, "accounttable", TABLE, "curperiod", P3, "isbizunit", true, "enable", true);
        for (Object[] a : new Object[][]{{11L, "1001"}, {12L, "2202"}}) {
            Rows.save("bd_accountview", "id", a[0], "masterid", a[0], "number", a[1], "longnumber", a[1], "name", a[1], "level", 1, "isleaf", true,
                    "parent", 0L, "accounttable", TABLE, "createorg", ORG, "enable", true);
        }
        // The earlier row of account 11 ends at 100+50-20=130, the value the row from P3 begins
        // with.
        balance(11L, 520240001L, P3, 100, 50, 20);
        balance(11L, P3, MAX, 130, 5, 0);
        balance(12L, 520240001L, MAX, 0, 0, 80);
    }

    /**
     * Saves one local-currency balance row for org 1 and currency 9. Year totals equal the
     * period's, and the end is begin plus debit minus credit, for example 130+5-0=135.
     */
    private static void balance(long account, long period, long endperiod, int begin, int debit, int credit) {
        BigDecimal b = BigDecimal.valueOf(begin), d = BigDecimal.valueOf(debit), c = BigDecimal.valueOf(credit);
        Rows.save("gl_balance", "org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "account", account, "currency", 9L, "assgrp", 0L,
                "period", period, "endperiod", endperiod, "beginlocal", b, "debitlocal", d, "creditlocal", c, "yeardebitlocal", d,
                "yearcreditlocal", c, "endlocal", b.add(d).subtract(c));
    }

    /** The org's statement format: one entry row per report item, in order. */
    private static DynamicObject sheet(String entity, String entry, String seq, String item, long... items) {
        // The header ties the format to org 1, account table 3 and book type 2.
        DynamicObject f = BusinessDataServiceHelper.newDynamicObject(entity);
        f.set("org", ORG);
        f.set("accounttable", TABLE);
        f.set("booktype", BOOKTYPE);
        f.set("type", "income");
        return sheet(f, entry, seq, item, items);
    }

    private static DynamicObject sheet(DynamicObject f, String entry, String seq, String item, long... items) {
        for (int i = 0; i < items.length; i++) {
            DynamicObject row = f.getDynamicObjectCollection(entry).addNew();
            row.set(seq, i + 1);
            row.set(item, Rows.save("gl_manage_rptitem", "id", items[i], "masterid", items[i], "number", "I" + items[i], "name", "I" + items[i]));
        }
        return f;
    }

    /** An expression of a cell (row, column): an account line with its fetch rule, or (rule null) a total line naming an item. */
    private static void exp(String entity, String type, String row, String column, long id, String rule, String sign) {
        DynamicObject e = BusinessDataServiceHelper.newDynamicObject(entity);
        // Key and value pairs for the header; a null rule marks the line as a total row.
        Object[] head = {"org", ORG, "accounttable", TABLE, "booktype", BOOKTYPE, "type", type, "balrowid", row, "columnkey", column, "istotalrow", rule == null};
        for (int i = 0; i < head.length; i += 2) {
            e.set((String) head[i], head[i + 1]);
        }
        DynamicObject line = e.getDynamicObjectCollection("entryentity").addNew();
        line.set("fetchrule", rule);
        line.set("sign", sign);
        // A total line points at an item id and has no account; an account line has item 0 and the
        // loaded account as its project.
        line.set("rptitem", rule == null ? id : 0L);
        line.set("project", rule == null ? null : BusinessDataServiceHelper.loadSingle(id, "bd_accountview"));
        SaveServiceHelper.save(new DynamicObject[]{e});
    }

    /** Opens the statement as the host does on the org's book at March, its org set given as a filter plug-in of the form caches it, and lets its query run. */
    private static <P extends AbstractFormPlugin> FormHost<P> open(Class<P> form, String formId, String... entriesAndFields) throws Exception {
        // Adds a multi base data field orgs to the form's type before the host is built, so the
        // model can hold the org set.
        DynamicObjectType type = BusinessDataServiceHelper.newDynamicObject(formId).getDynamicObjectType();
        MulBasedataProp orgs = new MulBasedataProp("orgs", null);
        orgs.setBaseEntityId("bos_org");
        type.addProperty(orgs);
        // Reference field and entity pairs for the entries and the header.
        Rows.refs(formId, "assetentryentity.asset", "gl_manage_rptitem", "equityentryentity.equity", "gl_manage_rptitem", "entryentity.project",
                "gl_manage_rptitem", "basecurrency", "bd_currency", "orgview", "bos_org", "booktype", "bd_accountbookstype", "accounttable", "bd_accounttable", "periodtype", "bd_period",
                "period", "bd_period");
        FormHost<P> h = FormHost.of(form, formId);
        // The progress bar must exist before open, because ticking it after the query is what
        // leads to the index form.
        h.control("progressbarap", new ProgressBar());
        for (int i = 0; i < entriesAndFields.length; i += 2) {
            // Each entry pair gets a grid and its comma-separated list of fields.
            h.control(entriesAndFields[i], new EntryGrid()).entry(entriesAndFields[i], entriesAndFields[i + 1].split(","));
        }
        h.open();
        for (Object[] v : new Object[][]{{"orgview", ORG}, {"booktype", BOOKTYPE}, {"accounttable", TABLE}, {"periodtype", P3}, {"period", P3}, {"basecurrency", 9L}}) {
            h.model().setValue((String) v[0], v[1]);
        }
        // Cached before orgs is set, the last header step, after which the query runs.
        h.view().getPageCache().put("childOrgSet", GLUtil.toSerializedString(new HashSet<>(Collections.singleton(ORG))));
        h.model().setValue("orgs", new Object[]{ORG});
        // Polls the page cache up to 200 times at 20 ms each, about four seconds, for the query to
        // finish.
        for (int i = 0; i < 200 && h.view().getPageCache().get("isFinish") == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("true", h.view().getPageCache().get("isSuccess"));
        ((ProgressBar) h.view().getControl("progressbarap")).tick();
        assertEquals("gl_finmainindex", h.view().getShownForms().get(0).getFormId());   // the follow-up index form
        return h;
    }

    private static String col(FormHost<?> h, String entry, String field) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : h.model().getEntryEntity(entry)) {
            Object v = row.get(field);
            // A reference is shown by its pk.
            v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            // stripTrailingZeros followed by toPlainString turns 130.00 into 130 rather than
            // 1.3E+2.
            sb.append(sb.length() == 0 ? "" : ",").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
        }
        return sb.toString();
    }
}
