/*
 * Dialog for three entry-merge options that round-trips them as JSON: afterCreateNewData fills the
 * despdiff, dcdiff and pricediff fields from the entrymerge parameter, and confirm packs the
 * current values into a new EntryMergeop, returns its JSON to the parent and closes the dialog.
 */
package kd.fi.gl.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.fi.gl.common.EntryMergeop;

public class EntryMergeopEdit extends AbstractFormPlugin {
    @Override
    public void initialize(){
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        addClickListeners("confirm");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e){
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String entrymerge = (String) showParam.getCustomParam("entrymerge");
        // A missing or empty entrymerge parameter leaves the three fields at their model defaults.
        if(StringUtils.isNotEmpty(entrymerge)){
            EntryMergeop entryMergeop = SerializationUtils.fromJsonString(entrymerge, EntryMergeop.class);
            IDataModel model = this.getModel();
            model.setValue("despdiff", entryMergeop.isDespdiff());
            model.setValue("dcdiff", entryMergeop.isDcdiff());
            model.setValue("pricediff", entryMergeop.isPricediff());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("confirm".equals(key)) {
            EntryMergeop entryMergeop = new EntryMergeop();
            // Each field value is cast to Boolean and copied into a new object, so the returned
            // JSON reflects only what is on screen now.
            entryMergeop.setDespdiff((Boolean)this.getModel().getValue("despdiff"));
            entryMergeop.setDcdiff((Boolean)this.getModel().getValue("dcdiff"));
            entryMergeop.setPricediff((Boolean)this.getModel().getValue("pricediff"));
            this.getView().returnDataToParent(SerializationUtils.toJsonString(entryMergeop));
            this.getView().close();
        }
    }
}
