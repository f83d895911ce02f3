/*
 * Before data binding, switches the billlistap list to multi-select when the caller's appid custom
 * param equals gl, ignoring case. It updates both the control metadata and the live list control,
 * and leaves selection unchanged for other values.
 */
package kd.fi.gl.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;

public class AntiClosePeriodSelectPlugin extends AbstractFormPlugin implements ClickListener {
    private static final String CONTROL_LIST = "billlistap";

    @Override
    public void beforeBindData(EventObject event) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> map = parameter.getCustomParams();
        Object bizapp = map.get("appid");
        // The appid param must be present, since its value is dereferenced directly.
        if ("gl".equalsIgnoreCase(bizapp.toString())) {
            Map<String, Object> params = new HashMap<>();
            params.put("ismul", Boolean.TRUE);
            this.getView().updateControlMetadata(CONTROL_LIST, params);
            BillList list = this.getControl(CONTROL_LIST);
            list.setMulti(true);
        }
    }
}
