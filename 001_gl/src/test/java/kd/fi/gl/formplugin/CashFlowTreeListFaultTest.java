/*
 * Checks that the cash-flow tree list can add an item using the org its filter defaulted to. The
 * test sets up a filter container with an org column defaulting to 1 and passes it to
 * filterContainerInit. It then sends a before-click for the new button, and expects the click to
 * proceed with no message.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.standin.FormHost;

class CashFlowTreeListFaultTest {
    /** The org the filter defaulted to (kept in the page cache) lets a new item be added when the filter shows no selection. */
    @Test
    void newItemUsesTheCachedOrg() {
        Rows.reset();
        // The filter container control must be registered before opening, so the plugin's filter
        // handling has a control to work with.
        FormHost<CashFlowTreeList> h = FormHost.of(CashFlowTreeList.class, "gl_cashflowitem").control("filtercontainerap", new FilterContainer());
        h.open();
        CommonFilterColumn org = new CommonFilterColumn();
        org.setFieldName("createorg.id");
        // The default org value is the text "1", not a number.
        org.setDefaultValue("1");
        h.plugin().filterContainerInit(new FilterContainerInitArgs(new FilterContainerInitEvent(h.view(), Arrays.<FilterColumn>asList(org))));
        BeforeItemClickEvent e = new BeforeItemClickEvent(h.view(), "tblnew", "tblnew");
        h.plugin().beforeItemClick(e);
        // The click is not cancelled and nothing is shown: no prompt to choose an org appears.
        assertEquals("false []", e.isCancel() + " " + h.view().getShown());
    }
}
