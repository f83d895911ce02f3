/*
 * Routes a changed field of the template voucher edit form to the service that handles it.
 * getService returns the single shared account-dimension service for any property name starting
 * with "$$assgrp__"; otherwise it looks the name up in a map holding the cash-flow item ("maincf")
 * and currency services. propertyChanged does nothing when no service matches. The services are
 * created once in the static block and shared by every caller.
 */
package kd.fi.gl.formplugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.gl.formplugin.voucher.AccountAssgrpChangedService;
import kd.fi.gl.formplugin.voucher.CurrencyChangedServiceImpl;
import kd.fi.gl.formplugin.voucher.IVoucherPropertyChangeService;
import kd.fi.gl.formplugin.voucher.MainCfItemChangedService;

public class TemplateVoucherEditPropertyChangeManager {
  private static final String ASSGRP__ = "$$assgrp__";
  private static final Map<String, IVoucherPropertyChangeService> PROPERTY_CHANGE_SERVICE = new HashMap<>(2);
  private static final IVoucherPropertyChangeService ACCT_ASSGRP_CHANGED_SERVICE;
  static {
    // 现金流量项目
    PROPERTY_CHANGE_SERVICE.put("maincf", new MainCfItemChangedService());
    // 币别
    PROPERTY_CHANGE_SERVICE.put("currency", new CurrencyChangedServiceImpl());
    // 会计维度
    ACCT_ASSGRP_CHANGED_SERVICE = new AccountAssgrpChangedService();
  }

  private static IVoucherPropertyChangeService getService(String propertyName) {
    // The prefix is checked before the map, so any name with this prefix, e.g. "$$assgrp__abc",
    // goes to the dimension service.
    if (propertyName.startsWith(ASSGRP__)) {
      return ACCT_ASSGRP_CHANGED_SERVICE;
    }
    return PROPERTY_CHANGE_SERVICE.get(propertyName);
  }

  protected static void propertyChanged(PropertyChangedArgs args,
      IFormView vocuherEditView, IDataModel voucherEiieModel, IPageCache cache, String entryName) {
    // Args, view, model and cache must not be null; the entry name is passed on unchecked.
    Objects.requireNonNull(args);
    Objects.requireNonNull(vocuherEditView);
    Objects.requireNonNull(voucherEiieModel);
    Objects.requireNonNull(cache);
    IVoucherPropertyChangeService propertyChangeService = getService(args.getProperty().getName());
    // Properties with no handler, e.g. "account", are ignored.
    if (propertyChangeService == null) {
      return;
    }
    propertyChangeService.propertyChanged(args, vocuherEditView, voucherEiieModel, cache,entryName);
  }

  protected static void propertyChanged(PropertyChangedArgs args,
                                     IFormView vocuherEditView, IDataModel voucherEiieModel, IPageCache cache) {
    // Uses "entries" as the entry name.
    propertyChanged(args,vocuherEditView,voucherEiieModel,cache,"entries");
  }
}
