/*
 * Seeds org 1, book type 7 and account table 3 with two common assist dimensions, then checks
 * three plugins. The final-process list captions columns by dimension, hides unbalanced ones and
 * filters rows. The common assist list drops columns for dimensions the table lacks. The report
 * form swaps in an entity type whose comassist fields take the table's value source and names.
 * Column lists are built by hand and passed through beforeCreateListColumns, and list rows come
 * back through listData.
 */
package kd.fi.gl.formplugin.comassist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.IListColumn;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormHost;
import kd.fi.gl.enums.ControlVisible;
import kd.fi.gl.formplugin.Rows;

/** Jobs 43 and 44: lists with common assist dimensions show the book's dimensions and filter on them. */
class ComAssistScreensTest {
    @Test
    void finalProcessListShowsBalancedDimensionsAndLetsEmptyOnesThroughTheFilter() {
        accountTable();
        // AT03 has no comassist1 value, and it is the row the filter below must still let through.
        for (Object[] s : new Object[][] {{"AT01", 5L}, {"AT02", 6L}, {"AT03", null}})
            Rows.save("gl_autotrans", "org", Rows.ref("bos_org", 1L), "bookstype", Rows.ref("bd_accountbookstype", 7L), "billno", s[0], "comassist1", s[1]);
        FormHost<ComAssistFinalProcessListPlugin> h = FormHost.of(ComAssistFinalProcessListPlugin.class, "gl_autotrans");
        h.open();
        List<IListColumn> columns = columns("comassist1.name", "comassist2.name");
        h.plugin().beforeCreateListColumns(new BeforeCreateListColumnsArgs(h.view(), columns));
        assertEquals("项目", ((ListColumn) columns.get(0)).getCaption().getLocaleValue());
        // Column 1 takes the first dimension's name as its caption and stays visible because that
        // dimension is balanced.
        assertEquals(ControlVisible.show.value, ((ListColumn) columns.get(0)).getVisible());
        assertEquals(ControlVisible.hide.value, ((ListColumn) columns.get(1)).getVisible());   // not balanced: hidden

        ((ListShowParameter) h.parameter()).getListFilterParameter().getQFilters().add(new QFilter("comassist1", "=", 5L));
        assertEquals("[AT01, AT03]", billnos(h.listData("id, billno", 0, 50)));
    }

    @Test
    void commonAssistListDropsDimensionsTheTableLacks() {
        accountTable();
        Rows.save("gl_autotrans", "org", Rows.ref("bos_org", 1L), "bookstype", Rows.ref("bd_accountbookstype", 7L), "billno", "AT01");
        FormHost<CommonAssistListPlugin> h = FormHost.of(CommonAssistListPlugin.class, "gl_autotrans");
        h.open();
        List<IListColumn> columns = columns("comassist1.name", "comassist3.name");
        h.plugin().beforeCreateListColumns(new BeforeCreateListColumnsArgs(h.view(), columns));
        // comassist3 has no matching entry in table 3, which has only two, so its column is
        // removed and one column is left.
        assertEquals(1, columns.size());
        assertEquals("项目", ((ListColumn) columns.get(0)).getCaption().getLocaleValue());
        assertEquals("[AT01]", billnos(h.listData("id, billno", 0, 50)));
    }

    @Test
    void reportFormTakesTheDimensionsOfItsAccountTable() {
        accountTable();
        Rows.refs(REPORT, "comassist1", "bd_customer", "accounttable", "bd_accounttable");
        FormHost<ComAssistReportFormPlugin> h = FormHost.of(ComAssistReportFormPlugin.class, REPORT)
                .controls(BasedataEdit.class, "accounttable", "comassist1", "comassist2");
        // Account table "3" is passed as a string custom parameter before open.
        h.parameter().setCustomParam("accounttable", "3");
        h.open();
        MainEntityType original = EntityMetadataCache.getDataEntityType(REPORT);
        GetEntityTypeEventArgs e = new GetEntityTypeEventArgs(h.model(), original);
        h.plugin().getEntityType(e);
        // The model now uses the new type from the event args.
        assertSame(e.getNewEntityType(), h.model().getDataEntityType());
        BasedataProp comAssist = (BasedataProp) h.model().getDataEntityType().findProperty("comassist1");
        // The new type's comassist1 points at bd_project, the valuesource of the table's first
        // entry, and takes that entry's name. The original type keeps bd_customer.
        assertEquals("bd_project", comAssist.getBaseEntityId());
        assertEquals("项目", comAssist.getDisplayName().getLocaleValue());
        assertEquals("bd_customer", ((BasedataProp) original.findProperty("comassist1")).getBaseEntityId());
    }

    private static final String REPORT = "gl_rpt_comassisttest";

    /** Account table 3 of org 1's book type 7: common assist 1 "项目" (balanced) and 2 "客户". */
    private static void accountTable() {
        // Each test calls this first, so each one starts from an empty store.
        Rows.reset();
        Rows.refs("gl_autotrans", "org", "bos_org", "bookstype", "bd_accountbookstype");
        Rows.save("bos_org", "id", 1L);
        Rows.save("bd_accountbookstype", "id", 7L, "accounttype", "1");
        DynamicObject table = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bd_accounttable");
        table.set("id", 3L);
        // Each row's seq is the entry count after adding it, so 项目 is 1 and 客户 is 2. These match
        // comassist1 and comassist2.
        for (Object[] a : new Object[][] {{"项目", true}, {"客户", false}}) {
            DynamicObject row = table.getDynamicObjectCollection("comassistentry").addNew();
            row.set("seq", table.getDynamicObjectCollection("comassistentry").size());
            row.set("comassistname", a[0]);
            row.set("valuesourcetype", "1");
            row.set("valuesource", "bd_project");
            row.set("isbalance", a[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {table});
        // The book links org 1 and type 7 to table 3 and gives it a current period.
        Rows.save("gl_accountbook", "org", 1L, "bookstype", 7L, "accounttable", 3L, "curperiod", 2024003L);
    }

    /**
     * Builds bare ListColumns that carry only a field key, for the plugins to caption, hide or
     * drop.
     */
    private static List<IListColumn> columns(String... keys) {
        List<IListColumn> list = new ArrayList<>();
        for (String k : keys) {
            ListColumn c = new ListColumn();
            c.setListFieldKey(k);
            list.add(c);
        }
        return list;
    }

    private static String billnos(List<DynamicObject> rows) {
        // Sorts the bill numbers so that the comparison does not depend on the list's row order.
        return rows.stream().map(r -> r.getString("billno")).sorted().collect(Collectors.toList()).toString();
    }
}
