/*
 * Sets the text of a Label control on the form view, looked up by its control key.
 */
package kd.fi.gl.formplugin.voucher;

import kd.bos.form.IFormView;
import kd.bos.form.control.Label;

/**
 * Label 控件管理
 */
public class VoucherEditLabelManager {

    private final IFormView view;

    protected VoucherEditLabelManager(IFormView view) {
        this.view = view;
    }

    private Label getLabel(String labelKey) {
        return view.getControl(labelKey);
    }

    protected void setLableText(String labelKey, String text) {
        Label label = getLabel(labelKey);
        label.setText(text);
    }
}
