/*
 * Drives the assist dimension summary form, whose left tree lists dimension values and whose list
 * shows one value's rows. It also drives the summary's print plug-ins and its catalogue. A shared
 * setup saves a text dimension with three values, gives two of them balances inside the searched
 * periods, and searches the form with an inline data plug-in that records the node it is queried
 * for. Printing splits the list into one page per value. The catalogue prints start pages only
 * after the catalogue plug-in has watched the ledger print's widgets and ended its export. A query
 * without any assist dimension is refused.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.ReportData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.AfterOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.EndExportEvent;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;
import org.junit.jupiter.api.Test;

/** Job 36: the assist dimension summary as the host opens, searches and prints it, with its catalogue; a query without assist dimensions is refused. */
public class AssistTotalTreeFormRptTest {
    @Test
    void aQueryWithoutAssistDimensionsIsRefused() {
        book();
        FormHost<AssistTotalTreeFormRpt> h = open(AssistTotalTreeFormRpt.class, "gl_assisttotal", null, "issupvir", false);
        // No dimension row or flex item is added, so the search stops, with the dimension tip as
        // the last shown message.
        assertFalse(view(h).search());
        assertTrue(String.valueOf(h.view().getShown()).endsWith("tip: 请输入核算维度！]"), String.valueOf(h.view().getShown()));
    }

    /** The search lists, in the left tree, the dimension's values that hold a balance in the periods, and queries the list for the first. */
    @Test
    void searchListsTheValuesWithBalancesAndQueriesTheFirst() {
        // A one-slot array lets the inline data plug-in hand back the node it was queried with.
        Object[] selected = new Object[1];
        FormHost<AssistTotalTreeFormRpt> h = searched(selected);
        StringBuilder tree = new StringBuilder();
        h.model().getEntryEntity("treeentryentity").forEach(r -> tree.append(r.getString("textfield0")).append(';'));
        // Gamma's balance starts after the searched periods, so only Alpha and Beta reach the
        // tree.
        assertEquals("Alpha;Beta;", tree.toString());
        // The list was queried for the first tree row, whose selection maps flex field f0002 to
        // Alpha.
        assertEquals("Alpha", ((Map<?, ?>) selected[0]).get("f0002"));
    }

    /** Printing: a page per dimension value with its rows; the catalogue lists the page each value starts on, once the ledger print kept them. */
    @Test
    void printsAPagePerValueAndCataloguesTheirStartPages() {
        FormHost<AssistTotalTreeFormRpt> h = searched(new Object[1]);
        AssistTotalRptPrint print = new AssistTotalRptPrint();
        MainDataSource main = new MainDataSource();
        main.setPageId(h.view().getPageId());
        AfterLoadDataEvent loaded = new AfterLoadDataEvent(main, null);
        // afterLoadData keeps one data row per dimension value, with ids 1 and 3: the fseq of
        // Alpha's first row and of Beta's only row.
        print.afterLoadData(loaded);
        assertEquals("1,3", loaded.getDataRowSets().get(0).getField("id") + "," + loaded.getDataRowSets().get(1).getField("id"));
        // pkId "3" picks Beta's page, so the head shows the dimension's name and the value,
        // Project：Beta, along with the org.
        CustomDataLoadEvent head = event(h, "reporthead", "3", "org");
        print.loadCustomData(head);
        assertEquals("Project：Beta|Org1", head.getCustomDataRows().get(0).getField("showassist") + "|" + head.getCustomDataRows().get(0).getField("org"));
        CustomDataLoadEvent list = event(h, "reportlist", "1", "accountnumber", "endlocal");
        // Page "1" is Alpha's, so the list holds Alpha's two rows, accounts 1001 and 2202, and not
        // Beta's row.
        print.loadCustomData(list);
        assertEquals(2, list.getCustomDataRows().size());
        assertEquals("1001|2202", list.getCustomDataRows().get(0).getField("accountnumber") + "|" + list.getCustomDataRows().get(1).getField("accountnumber"));

        AssistTotalRptCataloguePrint catalogue = new AssistTotalRptCataloguePrint();
        catalogue.loadCustomData(event(h, "reporthead", null, "org", "booktype"));
        // Without start pages recorded by the ledger print, the catalogue's list throws with the
        // message checked next.
        KDBizException e = assertThrows(KDBizException.class, () -> catalogue.loadCustomData(event(h, "reportlist", null, "assistvalue", "dot", "page")));
        assertEquals("请先打印辅助总账账数据，再来打印目录。", e.getMessage());
        AssistTotalCataloguePlugin pages = new AssistTotalCataloguePlugin();   // rides the ledger print, noting each value's first page
        pages.loadCustomData(event(h, "reporthead", null, "org", "booktype"));
        // Page indexes start at 0 and each Text12 widget reports the value printed there: Alpha on
        // 0 and 1, Beta on 2.
        int page = 0;
        for (String value : new String[]{"Project：Alpha", "Project：Alpha", "Project：Beta"}) {
            pages.afterOutputWidget(new AfterOutputWidgetEvent("Text12", page++, new TextField(value)));
        }
        // Ending the export closes the ledger print, after which the catalogue can read the
        // recorded start pages.
        pages.endExport(new EndExportEvent("gl_assisttotal"));
        CustomDataLoadEvent rows = event(h, "reportlist", null, "assistvalue", "dot", "page");
        catalogue.loadCustomData(rows);
        // Each value appears once with its first page, counted from 1: Alpha at index 0 becomes
        // page 1, and Beta at index 2 becomes page 3, while Alpha's repeat at index 1 is dropped.
        assertEquals("Project：Alpha|1,Project：Beta|3", rows.getCustomDataRows().get(0).getField("assistvalue") + "|" + rows.getCustomDataRows().get(0).getField("page")
                + "," + rows.getCustomDataRows().get(1).getField("assistvalue") + "|" + rows.getCustomDataRows().get(1).getField("page"));
    }

    /**
     * Builds a custom data load event for one data source of the summary form on the searched
     * page, with the given fields; pkId picks a value's page where a print needs one.
     */
    private static CustomDataLoadEvent event(FormHost<?> h, String ds, String pkId, String... fields) {
        CustomDataSource s = new CustomDataSource();
        s.setDsName(ds);
        s.setPageId(h.view().getPageId());
        s.setFormId("gl_assisttotal");
        s.setPkId(pkId);
        for (String f : fields) {
            s.addField(f);
        }
        return new CustomDataLoadEvent(s);
    }

    /** The book with a text dimension, values Alpha and Beta holding balances in January-February, Gamma only later; the form searched on it. */
    private static FormHost<AssistTotalTreeFormRpt> searched(Object[] selected) {
        book();
        kd.bos.dataentity.entity.OrmLocaleValue name = new kd.bos.dataentity.entity.OrmLocaleValue();   // a multi-language name
        name.setItem("zh_CN", "Project");
        // The dimension's multi-language name is what the print head shows before the value.
        Rows.save("bd_asstacttype", "id", 402L, "number", "project", "name", name, "flexfield", "f0002", "valuetype", "3");
        String[] values = {"Alpha", "Beta", "Gamma"};
        for (int i = 0; i < 3; i++) {
            // Assist groups 511, 512 and 513 hold the f0002 values Alpha, Beta and Gamma as JSON.
            Rows.save("gl_assist", "id", 511L + i, "assvals", "{\"f0002\":\"" + values[i] + "\"}");
        }
        // Alpha's and Beta's balances start in P1 and P2, inside the searched range of P1 to P2.
        assistBalance(511L, P1);
        assistBalance(512L, P2);
        assistBalance(513L, MAX - 1);   // in force only after the periods searched
        Rows.refs("gl_assisttotal", "entryentity.fieldname", "bd_asstacttype");
        // The tree entry is added to the form's entity type before the form opens, so the search
        // has an entry to fill with values.
        kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("gl_assisttotal").getDynamicObjectType()   // the left tree's entry
                .addProperty(new kd.bos.entity.property.EntryProp("treeentryentity", new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("tree")));
        FormHost<AssistTotalTreeFormRpt> h = open(AssistTotalTreeFormRpt.class, "gl_assisttotal", null, "issupvir", false);
        h.entry("entryentity", "fieldname", "showtype", "asstlevel", "groupstandard", "textinput");
        h.entry("treeentryentity", "textfield0").control("splitcontainerap", new kd.bos.form.control.SplitContainer());
        h.model().createNewEntryRow("entryentity");
        h.model().setValue("showtype", "1", 0);   // summed, the default
        h.model().setValue("fieldname", 402L, 0);
        // Each triple is a field, an id and a base data entity, turned into a reference by ref.
        Object[][] book = {{"org", ORG, "bos_org"}, {"booktype", BOOKTYPE, "bd_accountbookstype"}, {"accounttable", TABLE, "bd_accounttable"},
                {"periodtype", 5L, "bd_periodtype"}, {"startperiod", P1, "bd_period"}, {"endperiod", P2, "bd_period"}};
        for (Object[] b : book) {   // the form sets no book of its own
            h.model().setValue((String) b[0], ref((String) b[2], b[1]));
        }
        h.model().setValue("currency", "basecurrency");
        view(h).setDataPlugin(new AbstractReportListDataPlugin() {   // the host's list data plug-in (not in the repo): rows by value and account
            @Override
            public DataSet query(ReportQueryParam param, Object selectedObj) {
                // Records the node that the form queries the list for, which the selection check
                // reads.
                selected[0] = selectedObj;
                DataSetBuilder b = Algo.create("rows").createDataSetBuilder(RowMetaFactory.createRowMeta(new String[]{"fseq", "f0002", "accountnumber", "endlocal"},
                        new DataType[]{DataType.IntegerType, DataType.StringType, DataType.StringType, DataType.BigDecimalType}));
                // Three rows: Alpha on accounts 1001 and 2202, and Beta on 1001, numbered 1 to 3
                // by fseq; the print's pages and ids come from these.
                b.append(new Object[]{1, "Alpha", "1001", BigDecimal.TEN}).append(new Object[]{2, "Alpha", "2202", BigDecimal.ONE})
                        .append(new Object[]{3, "Beta", "1001", BigDecimal.TEN});
                return b.build();
            }

            @Override
            public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
                // Captioned columns for the sequence, the dimension and the account are added to
                // the list.
                for (String[] c : new String[][]{{"fseq", "#"}, {"f0002", "Project"}, {"accountnumber", "Account"}}) {
                    ReportColumn col = new ReportColumn();
                    col.setFieldKey(c[0]);
                    col.setCaption(new LocaleString(c[1]));
                    columns.add(col);
                }
                return columns;
            }
        });
        // Adds f0002 to the query's flex filter with no chosen values.
        view(h).getQueryParam().getFilter().getFlexFilterItems().add(new FilterItemInfo("f0002", new HashSet<>(), "in"));
        assertFalse(view(h).search());   // the form submits the list itself, for the tree's first row
        return h;
    }

    /**
     * Saves a balance of 10 local and 10 foreign debit on account 11 in CNY for the given assist
     * group, starting at the given period and open up to MAX.
     */
    private static void assistBalance(long assgrp, long period) {
        BigDecimal z = BigDecimal.ZERO, d = BigDecimal.TEN;
        Rows.save("gl_balance", "org", ORG, "booktype", BOOKTYPE, "accounttable", TABLE, "account", 11L, "currency", CNY, "assgrp", assgrp,
                "measureunit", 0L, "period", period, "endperiod", MAX, "beginlocal", z, "beginfor", z, "debitlocal", d, "debitfor", d,
                "creditlocal", z, "creditfor", z, "yeardebitlocal", d, "yeardebitfor", d, "yearcreditlocal", z, "yearcreditfor", z, "endlocal", d,
                "endfor", d, "beginqty", z, "debitqty", z, "creditqty", z, "yeardebitqty", z, "yearcreditqty", z, "endqty", z, "count", 1);
    }
}
