/*
 * Searches the assist balance report with a chosen measure unit row that holds no unit. It then
 * prints the head through both print plug-ins and checks that the measure unit filter prints blank
 * while the org still prints.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.standin.FormHost;
import org.junit.jupiter.api.Test;

/** The print head of the assist balance report when the measure unit chosen in its multi-select filter no longer exists. */
public class AssistActBalanceRptPrintFaultTest {
    @Test
    void printsAMultiSelectFilterOfNoObjectsAsBlank() {
        ReportData.book();
        FormHost<AssistActBalanceReport> h = ReportData.open(AssistActBalanceReport.class, "gl_rpt_assistactbalance", new AbstractReportListDataPlugin() {
            @Override
            public DataSet query(ReportQueryParam param, Object selectedObj) {
                // One row is enough here, since only the head is printed, and the head is built
                // from the filter.
                return Algo.create("rows").createDataSetBuilder(RowMetaFactory.createRowMeta(new String[]{"assvalname", "debitlocal"},
                        new DataType[]{DataType.StringType, DataType.BigDecimalType})).append(new Object[]{"Alpha", BigDecimal.ONE}).build();
            }
        }, "issupvir", false, "measureunits", Class.class);
        h.model().setValue("org", ReportData.ref("bos_org", ReportData.ORG));
        h.model().setValue("booktype", ReportData.ref("bd_accountbookstype", ReportData.BOOKTYPE));
        // addNew leaves the row's unit reference unset, so the multi-select value holds an entry
        // with no object behind it.
        h.model().getDataEntity().getDynamicObjectCollection("measureunits").addNew();   // a chosen row whose unit is gone
        // The search must still pass with the empty unit row in the filter.
        assertTrue(ReportData.view(h).search(), String.valueOf(h.view().getShown()));
        Set<String> fields = new HashSet<>(Arrays.asList("org", "measureunits"));
        CustomPrintDataEntitiesArgs head = new CustomPrintDataEntitiesArgs(h.view().getPageId(), "reporthead", false, null, fields, null, null, new ArrayList<>());
        new AssistActBalanceRptPrint().customPrintDataEntities(head);
        // Org prints as Org1, and measureunits prints as an empty value, so nothing follows the
        // separator.
        assertEquals("Org1|", head.getDataEntities().get(0).get("org") + "|" + head.getDataEntities().get(0).get("measureunits"));
        CustomDataSource ds = new CustomDataSource();
        ds.setDsName("reporthead");
        ds.setPageId(h.view().getPageId());
        fields.forEach(ds::addField);
        CustomDataLoadEvent rows = new CustomDataLoadEvent(ds);
        // The second print plug-in reads the same page's head through a custom data source.
        new AssistActBalanceRptPrintNew().loadCustomData(rows);
        // Calling toString on the field means it must be an empty value, not null.
        assertEquals("", rows.getCustomDataRows().get(0).getField("measureunits").toString());
    }
}
