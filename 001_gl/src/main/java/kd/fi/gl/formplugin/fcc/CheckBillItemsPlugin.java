/*
 * Opens the check-item list in a new main tab when the "checkbillitems" button is clicked, passing
 * the current form's app id along as a custom parameter. registerListener wires that button so
 * click receives its events, and click ignores any other control by comparing keys.
 */
package kd.fi.gl.formplugin.fcc;

import java.util.EventObject;

import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;

public class CheckBillItemsPlugin extends AbstractFormPlugin implements ClickListener {

    private static final String checkBillItemsButton = "checkbillitems";

    private static final String PCMP_CHECK_ITEM = "pcmp_checkitem";

    private static final String APP_NUMBER = "bizappid.number";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(checkBillItemsButton);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control btn = (Control) evt.getSource();
        if (checkBillItemsButton.equals(btn.getKey())) {
            ListShowParameter formShowParameter = new ListShowParameter();
            formShowParameter.setBillFormId(PCMP_CHECK_ITEM);

            FormDataModel model = (FormDataModel) this.getModel();
            // The model is cast to FormDataModel to reach the main entity type; the app id is
            // stored under the "bizappid.number" key for the opened list to read.
            formShowParameter.setCustomParam(APP_NUMBER, model.getMainEntityType().getAppId());

            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(formShowParameter);
        }
    }

}
