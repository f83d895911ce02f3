/*
 * When the labelap control is clicked, opens the gl_cashflowitem list in the bos_treelist form as
 * a new main tab inside the tabap container.
 */
package kd.fi.gl.formplugin;

import java.util.EventObject;

import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class WidgetPCShowCashflowItemPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        this.addClickListeners("labelap");
    }

    @Override
    public void click(EventObject evt) {
        // The cast accepts only Button sources, and labelap is matched ignoring case.
        Button btn = (Button) evt.getSource();

        if ("labelap".equalsIgnoreCase(btn.getKey())) {
            this.showExpenseTab();
        }
    }

    private void showExpenseTab() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("gl_cashflowitem");
        parameter.setFormId("bos_treelist");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey("tabap");
        this.getView().showForm(parameter);
    }
}
