package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import kd.bos.form.FormShowParameter;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import org.junit.jupiter.api.Test;

/** Job 47: the balance sheet's expression editor, opened from the statement, refuses to start without the statement's org. */
public class BalanceSheetExpEditTest {
    @Test
    void opensWithoutOrgRefused() {
        DataStore.reset();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("gl_balancesheetedit");
        p.setCustomParam("periodType", "5");
        FormHost<BalanceSheetExpEdit> h = FormHost.of(new BalanceSheetExpEdit(), p);
        h.controls(kd.bos.form.control.EntryGrid.class, "entryentity").controls(kd.bos.form.field.BasedataEdit.class, "project", "rptitem");
        h.open();
        assertEquals("[error: 核算组织不能为空]", String.valueOf(h.view().getShown()));
    }
}
