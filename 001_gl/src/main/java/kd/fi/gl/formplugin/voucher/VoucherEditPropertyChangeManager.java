/*
 * Routes a voucher form property change to the service registered for that property, and ignores
 * any property with no service. Assistant-group fields, whose names start with a fixed prefix, all
 * share one service. Three other property names each map to their own service. The services are
 * built once in static state and shared by every call.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class VoucherEditPropertyChangeManager {
	private static final String ASSGRP__ = "$$assgrp__";
	private static final Map<String, IVoucherPropertyChangeService> PROPERTY_CHANGE_SERVICE = new HashMap<>(3);
	private static final IVoucherPropertyChangeService ACCT_ASSGRP_CHANGED_SERVICE = new AccountAssgrpChangedService();

	static {
		PROPERTY_CHANGE_SERVICE.put("bizdate", new BizDateChangedService());
		PROPERTY_CHANGE_SERVICE.put("maincf", new MainCfItemChangedService());
		PROPERTY_CHANGE_SERVICE.put("currency", new CurrencyChangedServiceImpl());
	}

	/**
	 * The prefix is checked before the map lookup, so any name with that prefix gets the shared
	 * service. A name that matches neither the prefix nor a map key yields null.
	 */
	private static IVoucherPropertyChangeService getService(String propertyName) {
		if (propertyName.startsWith(ASSGRP__)) {
			return ACCT_ASSGRP_CHANGED_SERVICE;
		} else {
			return PROPERTY_CHANGE_SERVICE.get(propertyName);
		}
	}

	protected static void propertyChanged(PropertyChangedArgs args, IFormView vocuherEditView,
			IDataModel voucherEiieModel, IPageCache cache) {
		Objects.requireNonNull(args);
		Objects.requireNonNull(vocuherEditView);
		Objects.requireNonNull(voucherEiieModel);
		Objects.requireNonNull(cache);

		// A null service means nothing handles this property, so the change is dropped without any
		// further work.
		IVoucherPropertyChangeService propertyChangeService = getService(args.getProperty().getName());
		if (propertyChangeService == null) {
			return;
		}

		propertyChangeService.propertyChanged(args, vocuherEditView, voucherEiieModel, cache);
	}
}
