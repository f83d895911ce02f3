/*
 * Checks two filter plug-ins of the assist balance form. The text filter fills its dimension grid
 * from a hyperlink's flex filter and shows the text input for a value type "3" dimension. It also
 * saves every row's text into a scheme's other-entry filter. The level filter adds an empty custom
 * parameter while a dimension is summed. Once show type "3" and a level are set, it adds a tree
 * style naming the level, the detail entity and the flex field.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.ReportShowParameter;
import kd.bos.standin.FormHost;
import kd.fi.gl.formplugin.Rows;
import org.junit.jupiter.api.Test;

/** Job 34: the assist balance's dimension filters: a hand-typed dimension takes text, a tree dimension a level that goes with the query. */
public class AssistFilterPluginsTest {
    @Test
    void aTypedDimensionTakesTextKeptWithTheSchemeAndSetByAHyperlink() {
        Rows.reset();
        // Dimension 402 has value type "3", the kind that takes typed text, and flex field f0002.
        Rows.save("bd_asstacttype", "id", 402L, "number", "project", "flexfield", "f0002", "valuetype", "3");
        Rows.refs("gl_rpt_assistbalance", "entryentity.fieldname", "bd_asstacttype");
        // The show parameter carries a query whose flex filter asks for f0002 in P-7.
        ReportShowParameter p = new ReportShowParameter();   // opened from a hyperlink of another report, with its dimension filter
        p.setFormId("gl_rpt_assistbalance");
        ReportQueryParam link = new ReportQueryParam();
        link.getFilter().getFlexFilterItems().add(new FilterItemInfo("f0002", "P-7", "in"));
        p.setQueryParam(link);
        // The host is built from the plug-in instance and the show parameter, so the form opens
        // with the linked query.
        FormHost<AssistTxtFilterPlugin> h = FormHost.of(new AssistTxtFilterPlugin(), p);
        h.entry("entryentity", "fieldname", "value", "textinput").open();
        assertFalse(h.view().isVisible("textinput"));   // no dimension row yet
        // Called with null, it fills row 0 from the hyperlink: f0002 matches dimension 402's flex
        // field, and P-7 becomes that row's text.
        h.plugin().loadOtherEntryFilter(null);
        assertEquals("402|P-7", h.model().getEntryRowEntity("entryentity", 0).getDynamicObject("fieldname").getPkValue() + "|" + h.model().getValue("textinput", 0));
        h.model().createNewEntryRow("entryentity");
        // Choosing dimension 402 on the new row 1 shows the text input.
        h.model().setValue("fieldname", 402L, 1);
        assertTrue(h.view().isVisible("textinput"));
        assertNull(h.model().getValue("textinput", 1));   // a new dimension starts with no text
        // The text keeps its surrounding spaces, as the saved list shows.
        h.model().setValue("textinput", " Q ", 1);
        FilterInfo scheme = new FilterInfo();
        h.plugin().setOtherEntryFilter(scheme);
        // The scheme keeps the text of every row in row order, under the textinput key of its
        // other-entry filter map: P-7 from row 0, then " Q " from row 1.
        assertEquals("[P-7,  Q ]", String.valueOf(((Map<?, ?>) scheme.getOtherEntryFilter()).get("textinput")));
    }

    @Test
    void aLevelShownTreeDimensionGoesWithTheQuery() {
        Rows.reset();
        Rows.save("bos_assistantdatagroup", "id", 77L, "number", "G", "name", "Grade");
        Rows.refs("bd_asstacttype", "assistanttype", "bos_assistantdatagroup");
        // Dimension 403 has value type "2" and points at group 77, the tree kind whose level is
        // tested below.
        Rows.save("bd_asstacttype", "id", 403L, "number", "grade", "flexfield", "f0003", "valuetype", "2", "assistanttype", Rows.ref("bos_assistantdatagroup", 77L));
        Rows.refs("gl_rpt_assistbalance", "entryentity.fieldname", "bd_asstacttype");
        FormHost<AssistLevelFilterPlugin> h = FormHost.of(AssistLevelFilterPlugin.class, "gl_rpt_assistbalance");
        h.entry("entryentity", "fieldname", "value", "textinput", "groupstandard", "showtype", "asstlevel").open();
        h.model().createNewEntryRow("entryentity");
        h.model().setValue("showtype", "1", 0);   // summed, the default
        h.model().setValue("asstlevel", 0, 0);
        h.model().setValue("fieldname", 403L, 0);
        ReportQueryParam q = new ReportQueryParam();
        h.plugin().beforeQuery(q);
        // Show type "1" is summed, so the custom parameter holds an empty string rather than a
        // tree style.
        assertEquals("", q.getCustomParam().get("AssistRptTxtFilterPlugin_param"));   // summed: no tree style
        h.model().setValue("showtype", "3", 0);
        assertTrue(h.view().isVisible("asstlevel"));
        // Show type "3" made the level field visible; level 2 now goes into the style together
        // with the detail entity and flex field f0003.
        h.model().setValue("asstlevel", 2, 0);
        h.plugin().beforeQuery(q);
        // The same query parameter is reused, so the second beforeQuery call replaces the value
        // the first one set.
        String style = (String) q.getCustomParam().get("AssistRptTxtFilterPlugin_param");
        assertTrue(style.contains("\"specificLevel\":2") && style.contains("bos_assistantdata_detail") && style.contains("f0003"), style);
    }
}
