/*
 * Dialog that picks an assistant-dimension group for a main cash flow item and hands the group's
 * id back to the caller. afterCreateNewData copies the cfid and org custom parameters into the
 * model. Clicking save checks the chosen group against the item's required dimensions in
 * validateCFItem. Only when no message comes back does it return the group id to the parent and
 * close.
 */
package kd.fi.gl.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class MainDesignateSetAssgrpPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("save");
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter form = this.getView().getFormShowParameter();
		// cfid must be passed as a Long and org as a String of digits. A missing cfid unboxes null
		// and throws NullPointerException.
		long id = (Long) form.getCustomParam("cfid");
		long orgId = Long.parseLong((String) form.getCustomParam("org"));
		this.getModel().setValue("org", orgId);
		this.getModel().setValue("maincf", id);
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		String error;

		switch (key) {
		case "save":
			DynamicObject assgrp = (DynamicObject)this.getModel().getValue("assgrp");
			DynamicObject maincf = (DynamicObject)this.getModel().getValue("maincf");
			error =  validateCFItem(maincf,assgrp);
			// validateCFItem signals success with either "" or null.
			if(!StringUtils.isEmpty(error)){
				this.getView().showTipNotification(error);
				break;
			}
			// With no group selected, the parent receives 0.
			long assgrpId = null == assgrp ? 0 :assgrp.getLong("id");
			this.getView().returnDataToParent(assgrpId);
			this.getView().close();
			break;

			default:
				break;
		}
	}
	/**
	 * Returns a message for the first required dimension that fails. Returns "" when there is no
	 * cash flow item, and null when the item has no assist entries or every required type is
	 * found.
	 */
	private String validateCFItem(DynamicObject cfItem, DynamicObject assgrp) {
		if (cfItem == null) {
			return "";
		}
		// Reloads the item with only the assist entry fields, so the check uses the stored entries
		// rather than the model's copy.
		cfItem=BusinessDataServiceHelper.loadSingle(cfItem.getLong("id"),
				"gl_cashflowitem",
				"assistentry.asstypeid,assistentry.isrequire");
		DynamicObjectCollection assgrpEntry = cfItem.getDynamicObjectCollection("assistentry");
        if (assgrpEntry.isEmpty()){
            return null;
        }

		String vauleJson = null;
        if(assgrp != null){
        	vauleJson = assgrp.getString("value");
		}

		for (DynamicObject item : assgrpEntry) {
			boolean isRequire = item.getBoolean("isrequire");
            if (isRequire) {
				if (assgrp == null){
					return ResManager.loadKDString("未录入核算维度。", "MainDesignateSetAssgrpPlugin_0", "fi-gl-formplugin", new Object[0]);
				}
				String asstType = item.getString("asstypeid.flexfield");
				// This is a substring test: the dimension's flexfield text only has to appear
				// somewhere in the group's value string.
				if(!vauleJson.contains(asstType)){
					return String.format(ResManager.loadKDString("未录具体核算维度:%s。", "MainDesignateSetAssgrpPlugin_1", "fi-gl-formplugin", new Object[0]), item.getString("asstypeid.name"));
				}
			}
		}

		return null;
	}

}
