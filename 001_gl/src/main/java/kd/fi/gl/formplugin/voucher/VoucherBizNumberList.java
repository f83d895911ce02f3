/*
 * Replaces the list's data provider with a BizNumberDataProvider built from the "assgrpPropValues"
 * custom parameter. That parameter is a JSON map, and if it is absent the provider gets an empty
 * map.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class VoucherBizNumberList extends AbstractListPlugin {
	 
	@Override
	 public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		 super.beforeCreateListDataProvider(args);
		 FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		 Map<String, Object> customParams = formShowParameter.getCustomParams();
		
		 String assgrp = null;
		 Map<String, Set<Object>> propValue = new HashMap<>(8);
		 if (customParams.containsKey("assgrpPropValues")) {
			assgrp = (String) customParams.get("assgrpPropValues");
			// The JSON is read as a plain Map, so the key and value types declared above are not
			// checked at this point.
			propValue = SerializationUtils.fromJsonString(assgrp, Map.class);
		 }
		 
		 args.setListDataProvider(new BizNumberDataProvider(propValue));
	}
}
