/*
 * Covers the assist balance report in two independent runs. The first toggles the text input by
 * the value type of the chosen dimension: hidden with no row or with a type "1" dimension, shown
 * with a type "3" one. The second searches with an inline data plug-in returning one row, then
 * hands the searched page id to both print plug-ins. One is fed print data-entity args for head
 * and list, the other a custom data load event, and the printed fields are compared.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;
import org.junit.jupiter.api.Test;

/** Job 35: the assist balance (debit/credit columns) report shows the text input only for a custom assist dimension, and prints. */
public class AssistActBalanceReportTest {
    @Test
    void showsTextInputOnlyForCustomDimensions() {
        DataStore.reset();
        // Dimension 1 has value type "1" and dimension 2 value type "3"; only the second makes the
        // text input visible below.
        Rows.save("bd_asstacttype", "id", 1L, "number", "A1", "valuetype", "1");
        Rows.save("bd_asstacttype", "id", 2L, "number", "A2", "valuetype", "3");
        Rows.refs("gl_rpt_assistactbalance", "entryentity.fieldname", "bd_asstacttype");
        FormHost<AssistActBalanceReport> h = FormHost.of(AssistActBalanceReport.class, "gl_rpt_assistactbalance");
        h.entry("entryentity", "fieldname", "textinput");
        h.open();
        assertFalse(h.view().isVisible("textinput"));   // no dimension chosen yet
        h.model().createNewEntryRow("entryentity");
        // Choosing the type "1" dimension on row 0 keeps the text input hidden.
        h.model().setValue("fieldname", 1L, 0);
        assertFalse(h.view().isVisible("textinput"));
        h.model().setValue("fieldname", 2L, 0);
        assertTrue(h.view().isVisible("textinput"));
    }

    /** Both print plug-ins print the report's head from its filter and a row per list row, amounts in the row's currency format, foreign ones left out for the base currency. */
    @Test
    void printsTheHeadAndEachRow() {
        // The book is seeded, but the org and book type are set on the form by hand below.
        ReportData.book();
        FormHost<AssistActBalanceReport> h = ReportData.open(AssistActBalanceReport.class, "gl_rpt_assistactbalance", new AbstractReportListDataPlugin() {
            @Override   // the host's data plug-in (not in the repo), as far as the prints read its rows
            public DataSet query(ReportQueryParam param, Object selectedObj) {
                DataSetBuilder b = Algo.create("rows").createDataSetBuilder(RowMetaFactory.createRowMeta(
                        new String[]{"assvalname", "currencylocalid", "debitlocal", "debitfor"},
                        new DataType[]{DataType.StringType, DataType.LongType, DataType.BigDecimalType, DataType.BigDecimalType}));
                // The single row has local debit 12.5 in CNY and foreign debit 1.
                return b.append(new Object[]{"Alpha", ReportData.CNY, new BigDecimal("12.5"), BigDecimal.ONE}).build();
            }

            @Override
            public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
                // The local currency column is declared as a base data column of bd_currency,
                // which is where the prints find each row's currency format.
                columns.add(ReportColumn.createBaseDataColumn("currencylocalid", "bd_currency"));
                return columns;
            }
        }, "issupvir", false);
        h.model().setValue("org", ReportData.ref("bos_org", ReportData.ORG));   // the form sets no book of its own
        h.model().setValue("booktype", ReportData.ref("bd_accountbookstype", ReportData.BOOKTYPE));
        // Base currency is chosen, so the foreign columns are left out of the prints:
        // currencyid.name and debitfor print empty.
        h.model().setValue("currency", "basecurrency");
        assertTrue(ReportData.view(h).search(), String.valueOf(h.view().getShown()));
        // The same field set is asked of the head, the list and the custom data source.
        Set<String> fields = new HashSet<>(Arrays.asList("org", "assvalname", "debitlocal", "debitfor", "currencyid.name"));
        // The page id ties the print args to the searched form; "reporthead" asks for the head,
        // built from the filter, whose org prints as Org1.
        CustomPrintDataEntitiesArgs head = new CustomPrintDataEntitiesArgs(h.view().getPageId(), "reporthead", false, null, fields, null, null, new ArrayList<>());
        new AssistActBalanceRptPrint().customPrintDataEntities(head);
        assertEquals("Org1", head.getDataEntities().get(0).get("org"));
        // "reportlist" asks for one printed row per list row of the searched page.
        CustomPrintDataEntitiesArgs list = new CustomPrintDataEntitiesArgs(h.view().getPageId(), "reportlist", false, null, fields, null, null, new ArrayList<>());
        new AssistActBalanceRptPrint().customPrintDataEntities(list);
        DynamicObject row = list.getDataEntities().get(0);
        // Expected: name Alpha, local debit 12.5 printed as 12.50 in the currency's format, and
        // currency name and foreign debit both empty for base currency.
        assertEquals("Alpha|12.50||", row.get("assvalname") + "|" + row.get("debitlocal") + "|" + row.get("currencyid.name") + "|" + row.get("debitfor"));
        // The second print plug-in reads the same page through a custom data source named
        // "reportlist".
        CustomDataSource ds = new CustomDataSource();
        ds.setDsName("reportlist");
        ds.setPageId(h.view().getPageId());
        fields.forEach(ds::addField);
        CustomDataLoadEvent rows = new CustomDataLoadEvent(ds);
        new AssistActBalanceRptPrintNew().loadCustomData(rows);
        // This plug-in prints the same name and local debit, and an empty currency name.
        assertEquals("Alpha|12.50|", rows.getCustomDataRows().get(0).getField("assvalname") + "|" + rows.getCustomDataRows().get(0).getField("debitlocal")
                + "|" + rows.getCustomDataRows().get(0).getField("currencyid.name"));
    }
}
