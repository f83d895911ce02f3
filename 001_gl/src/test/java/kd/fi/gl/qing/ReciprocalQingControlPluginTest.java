/*
 * Seeds three reciprocal openings, sets up the opening-record list with one decimal column, an org
 * filter and an account, and clicks qingview. The click must open gl_reci_qing_view. A separately
 * created ReciprocalinitQingDataProvider then reads, under page id page1, the columns and filters
 * that the click handed over. Only the opening for org 1 and account 50 passes both filters, so
 * page 1 holds one row of 300.
 */
package kd.fi.gl.qing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;

/** Job 23: the opening-record list hands its columns and filters to the analysis page, whose provider shows the matching openings. */
class ReciprocalQingControlPluginTest {
    @Test
    void analysisShowsTheListedOpenings() {
        Rows.reset();
        Rows.refs("gl_initacccurrent", "account", "bd_accountview");
        Rows.save("bd_accountview", "id", 50L, "masterid", 50L, "number", "1122");
        Rows.save("bd_accountview", "id", 60L, "masterid", 60L, "number", "2202");
        // Of the three rows only this one matches both org 1 and account 50; the 70 row differs by
        // account and the 9 row by org.
        Rows.save("gl_initacccurrent", "org", 1L, "account", Rows.ref("bd_accountview", 50L), "amountfor", new BigDecimal("300"));
        Rows.save("gl_initacccurrent", "org", 1L, "account", Rows.ref("bd_accountview", 60L), "amountfor", new BigDecimal("70"));
        Rows.save("gl_initacccurrent", "org", 2L, "account", Rows.ref("bd_accountview", 50L), "amountfor", new BigDecimal("9"));

        FormHost<ReciprocalQingControlPlugin> h = FormHost.of(ReciprocalQingControlPlugin.class, "gl_initacccurrent");
        ListGridView grid = new ListGridView();
        ListColumn col = new ListColumn();
        col.setFieldKey("amountfor");
        col.setCaption(new LocaleString("Amount"));
        // The DecimalProp source gives the column the number type that the meta check expects.
        col.setSrcFieldProp(new DecimalProp());
        grid.getItems().add(col);
        h.control("gridview", grid).open();
        ((ListView) h.view()).getControlFilters().setFilter("org", filter("org", 1L));
        h.model().setValue("account", 50L);
        h.itemClick("toolbarap", "qingview");
        assertEquals("gl_reci_qing_view", h.view().getShownForms().get(0).getFormId());

        ReciprocalinitQingDataProvider provider = new ReciprocalinitQingDataProvider();
        QingMeta meta = provider.getMeta("page1");
        assertEquals(QingFieldType.Number.toNumber(), meta.getColumns().get(0).getFieldType());
        QingData data = provider.getData("page1", 1, 100);
        assertEquals(1, data.getRows().size());
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) data.getRows().get(0)[0]));
        // With a page size of 100 the single row fits on page 1, so page 2 is empty.
        assertEquals(0, provider.getData("page1", 2, 100).getRows().size());
    }

    /**
     * Builds an "in" control filter on the given field over the given values.
     */
    private static ControlFilter filter(String field, Object... values) {
        ControlFilter f = new ControlFilter("in", Arrays.asList(values));
        f.setFieldName(field);
        return f;
    }
}
